/*
 * Closes the dialog it was built with whenever the view it listens on is clicked.
 */
package za.org.zalvatro.common.android

import android.app.Dialog
import android.view.View

internal class ConfirmationDialogClickListener(private val dialog: Dialog): View.OnClickListener{
    override fun onClick(p0: View?) {
        dialog.dismiss()
    }

}
