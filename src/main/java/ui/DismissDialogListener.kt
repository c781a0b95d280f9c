/*
 * Dismisses the dialog on any button click, ignoring which button id.
 */
package ui

import android.content.DialogInterface

class DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, id: Int) {
        dialog.dismiss()
    }
}
