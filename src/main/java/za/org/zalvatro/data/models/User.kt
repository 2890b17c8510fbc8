/*
 * Holds a user account with its roles (empty by default), an optional Staff record, email and
 * timestamp strings.
 */
package za.org.zalvatro.data.models

data class User(
    val id: Int,
    val name: String,
    val roles: List<UserRole> = emptyList(),
    val school_staff: Staff? = null,
    val email: String,
    val email_verified_at: Any,
    val created_at: String,
    val updated_at: String
)
