/*
 * A click listener that dismisses its dialog, whatever view, even null, is clicked.
 */
package za.org.zalvatro.common.android

import android.app.Dialog
import android.view.View

internal class MultipleEventViewDialogDismissListener(private val dialog: Dialog): View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.dismiss()
    }
}
