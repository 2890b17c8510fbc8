/*
 * Closes the given dialog whenever the view it listens on is clicked.
 */
package za.org.zalvatro.common.android

import android.app.Dialog
import android.view.View

internal class DeleteEventDismissClickListener(private val dialog: Dialog): View.OnClickListener{
    override fun onClick(p0: View?) {
        dialog.dismiss()
    }

}
