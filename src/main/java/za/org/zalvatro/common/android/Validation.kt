package za.org.zalvatro.common.android

import android.widget.EditText
import android.widget.TextView

/** Runs validator on the view's text; shows message as the view's error when it fails. */
fun validate(view: TextView, message: String, validator: (String) -> Boolean): Boolean {
    val valid = validator(view.text.toString())
    view.error = if (valid) null else message
    return valid
}

fun EditText.validate(message: String, validator: (String) -> Boolean): Boolean = validate(this, message, validator)
