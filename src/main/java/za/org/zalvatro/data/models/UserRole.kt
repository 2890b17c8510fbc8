/*
 * Holds a role's id and name, and either may be null.
 */
package za.org.zalvatro.data.models

data class UserRole(
    val id:Int? =null,
    val name:String? =null
)
