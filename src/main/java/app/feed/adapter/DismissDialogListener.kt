/*
 * Dialog button listener that closes the dialog, whichever button was pressed.
 */
package app.feed.adapter

import android.content.DialogInterface

object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
