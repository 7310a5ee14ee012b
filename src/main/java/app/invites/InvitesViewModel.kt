package app.invites

import c.p.b0
import c.p.t

import app.auth.AppLogger

class InvitesViewModel() : b0() {
    init {
        // the created live data is not stored
        t<Any>()
    }

    companion object {
        val TAG: String = InvitesViewModel::class.java.simpleName

        /**
         * Logging for this tag is enabled once, when the companion is first initialized.
         */
        init {
            AppLogger.enableTag(TAG)
        }
    }
}
