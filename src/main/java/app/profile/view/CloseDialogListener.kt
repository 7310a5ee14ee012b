/*
 * Dismisses the dialog on any button press; which button is never checked.
 */
package app.profile.view

import android.content.DialogInterface

internal object CloseDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
