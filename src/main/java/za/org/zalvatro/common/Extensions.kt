/*
 * Extension helpers for editing JSON keys, parsing dates into Calendar, validating strings, and
 * converting between Int and Boolean.
 */
package za.org.zalvatro.common

import android.util.Patterns
import java.text.SimpleDateFormat
import java.util.Calendar
import org.json.JSONObject

/**
 * Removes name before putting new_name, so the old key is gone even when the names differ; passing
 * the same name for both behaves like update.
 */
fun <T> JSONObject.replace(name: String, new_name:String,value: T){
    this.remove(name)
    this.put(new_name, value)
}

/**
 * Removes the key first, then puts it again with the new value.
 */
fun <T> JSONObject.update(name: String, value: T){
    this.remove(name)
    this.put(name, value)
}

/**
 * Parses with APP_DATE_FORMAT in the default locale; text that does not match makes
 * SimpleDateFormat.parse throw ParseException.
 */
fun String.toDate(): Calendar{
    val date =  SimpleDateFormat(APP_DATE_FORMAT).parse(this)!!
    val calendar = Calendar.getInstance()
    calendar.time = date
    return calendar
}

/**
 * Same as toDate() but parses with the caller's pattern, for example SYS_DATE_FORMAT.
 */
fun String.toDate(informat:String): Calendar{
    val date = SimpleDateFormat(informat).parse(this)!!
    val calendar = Calendar.getInstance()
    calendar.time = date
    return calendar
}

// Drops blank parts between separators and rejoins them with "c "
fun String.trimChars(c:Char) = this.split(c).filter { it.trim().isNotEmpty() }.joinToString(prefix = "", postfix ="", separator = "$c ")


/**
 * An empty string fails before the platform email pattern is checked.
 */
fun String.validateEmail() = this.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(this).matches()
fun String.validateRequired() = this.isNotEmpty()
fun String?.toSafeString(): String {
    return if(this == null || this.isEmpty()){ "" } else  this
}
fun Int?.toSafeString(): String {
    return this?.toString() ?: ""
}
/**
 * Only exactly 1 gives true, so 0, 2 and -1 all give false.
 */
fun Int.toBoolean(): Boolean{
    return this == 1
}
/**
 * Gives 1 or 0, the inverse of Int.toBoolean for those two values.
 */
fun Boolean.toInt(): Int{
        return when(this){
            true ->{
                    1
            }
            false ->{
                    0
            }
        }
}
