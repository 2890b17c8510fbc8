/*
 * Converts date strings between fixed patterns and turns an API error body into a list of
 * user-facing messages. Each converter returns an empty input unchanged; otherwise it parses with
 * one SimpleDateFormat pattern and formats with another. today and now render the current time
 * with English month names.
 */
package za.org.zalvatro.common

import com.google.gson.Gson
import za.org.zalvatro.data.models.Error
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Utils {
    fun formatDate(
        strDate: String,
        inFormat: String,
        outFormat: String
    ): String {
        return when {
            strDate.isEmpty() -> strDate
            else -> {
                val inFormatter = SimpleDateFormat(inFormat)
                val outFormatter = SimpleDateFormat(outFormat)
                // SimpleDateFormat.parse throws ParseException on text that does not match
                // inFormat, so bad input fails here.
                val format = inFormatter.parse(strDate)!!
                return outFormatter.format(format)
            }
        }
    }

    fun formatAppDate(strDate: String): String {
        return when {
            strDate.isEmpty() -> strDate
            else -> {
                // No Locale is given, so month abbreviations follow the device default locale,
                // unlike today and now.
                val inFormatter = SimpleDateFormat("yyyy-MM-dd")
                val outFormatter = SimpleDateFormat("dd-MMM-yyyy")
                val format = inFormatter.parse(strDate)!!
                return outFormatter.format(format)
            }
        }
    }

    fun formatSysDate(strDate: String): String {
        return when {
            strDate.isEmpty() -> strDate
            // A first dash-separated segment longer than two characters, such as a four-digit
            // year, is taken as already in yyyy-MM-dd form and returned as is. A two-digit day
            // such as "05" goes on to conversion.
            strDate.split("-")[0].length > 2 -> strDate
            else -> {
                val inFormatter = SimpleDateFormat("dd-MMM-yyyy")
                val outFormatter = SimpleDateFormat("yyyy-MM-dd")
                val format = inFormatter.parse(strDate)!!
                return outFormatter.format(format)
            }
        }
    }

    fun today(): String {
        return SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(Date())
    }

    fun now(): String {
        return SimpleDateFormat("dd-MMM-yyyy hh:mm a", Locale.ENGLISH).format(Date())
    }

    fun handleAPIError(body: String): List<String> {
        val errorArr: MutableList<String> = mutableListOf()
        when {
            body.isEmpty() -> errorArr.add("We are experiencing a technical error right now. Please try again later.")
            // A body that looks like a JSON object is read into Error. If its error text is itself
            // a JSON object, each key gives one message: array values are joined by newlines and
            // other values are kept as strings. For example, {"email":["a","b"]} gives "a\nb".
            body.startsWith("{") && body.endsWith("}") -> {
                val err = Gson().fromJson(body, Error::class.java)
                if(err.error.startsWith("{") && err.error.endsWith("}")) {
                    val json = JSONObject(err.error)
                    json.keys().forEach { key ->
                        val arr = json.optJSONArray(key)
                        errorArr.add(arr?.let { a -> (0 until a.length()).joinToString("\n") { a.optString(it) } } ?: json.optString(key))
                    }
                } else {
                    errorArr.add(err.error)
                }
            }
            body == "(empty)" -> errorArr.add("We are experiencing a technical error right now. Please try again later.")
            else -> errorArr.add(body.split('\n').take(5).joinToString("\n"))
        }

        return errorArr
    }
}
