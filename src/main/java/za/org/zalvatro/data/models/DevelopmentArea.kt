/*
 * Parcelable area with non-null fields; Gson maps areaName to the development_area_name key.
 */
package za.org.zalvatro.data.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class DevelopmentArea(
        var id:Int,
        @SerializedName("development_area_name")
        var areaName:String
):Parcelable
