package za.org.zalvatro.common.android

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.ProgressBar

/** Shows a modal, non-cancelable "please wait" spinner; the caller dismisses it. */
fun Context.showloader(): Dialog {
    val dialog = Dialog(this)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(ProgressBar(this))
    dialog.setCancelable(false)
    dialog.show()
    return dialog
}

@JvmName("showloaderFor")
fun showloader(context: Context): Dialog = context.showloader()
