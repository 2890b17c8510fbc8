/*
 * Gson-mapped notification whose date_received field is filled from the JSON key send_at.
 */
package za.org.zalvatro.data.models

import com.google.gson.annotations.SerializedName

 data class Notification(
    var title : String = "",
    var message : String = "",
    @SerializedName("send_at")
    var date_received : String = "",
    var is_read : Int = 0
)
