/*
 * Dismisses the clicked dialog, with the same effect for every button index.
 */
package app.profile.view

import android.content.DialogInterface

internal object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
