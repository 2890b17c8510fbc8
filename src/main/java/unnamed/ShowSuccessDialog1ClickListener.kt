/*
 * Click listener that dismisses the dialog it was constructed with.
 */
package unnamed

import android.app.Dialog
import android.view.View

class ShowSuccessDialog1ClickListener(private val dialog: Dialog) : View.OnClickListener
{
    override fun onClick(view: View?)
    {
        dialog.dismiss()
    }
}
