/*
 * Closes the dialog on any button click; the button index is ignored.
 */
package app.profile.view

import android.content.DialogInterface

internal object CancelDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
