package za.org.zalvatro.common.android

import android.widget.EditText

/** Read-only: not focusable, so not editable; either way the input type becomes inputType (0 = none). */
fun EditText.setReadOnly(readOnly: Boolean, inputType: Int) {
    this.inputType = inputType
    isFocusable = !readOnly
    isFocusableInTouchMode = !readOnly
}
