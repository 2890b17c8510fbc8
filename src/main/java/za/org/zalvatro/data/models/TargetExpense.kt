/*
 * Target amount for one expense type and school in a given month and year; SerializedName maps
 * camelCase properties to snake_case JSON keys.
 */
package za.org.zalvatro.data.models

import com.google.gson.annotations.SerializedName

data class TargetExpense(
        var month:Int?=null,
        var year:Int?=null,
        var amount:Int?=null,
        @SerializedName("expense_type")
        var expenseType:String?=null,

        @SerializedName("school_id")
        var schoolId:Int?=null
        )
