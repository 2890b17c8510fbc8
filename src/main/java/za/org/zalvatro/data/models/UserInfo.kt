/*
 * Pairs a token string with its User; neither field may be null.
 */
package za.org.zalvatro.data.models

data class UserInfo(
        val token: String,
        val user: User
)
