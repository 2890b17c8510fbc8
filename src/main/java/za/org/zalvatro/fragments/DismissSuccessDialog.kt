/*
 * Click listener that dismisses the dialog passed in, whichever view was clicked.
 */
package za.org.zalvatro.fragments

import android.app.Dialog
import android.view.View

internal class DismissSuccessDialog(private val dialog: Dialog): View.OnClickListener {
    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
