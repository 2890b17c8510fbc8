/*
 * Holds the signed-in user's session as process-wide mutable state shared by every caller.
 * loggedIn() treats any non-empty token as signed in, and reset() puts every field back to its
 * initial value.
 */
package za.org.zalvatro.common

object CurrentUser{
       var id = 0
       var token = ""
       var emailAddress = ""
       var user_password = ""
       var name = ""
       var role = Role.OTHER
       var role_id = ""
       var nest_logged_in = 0

      fun loggedIn() = token.isNotEmpty()

      fun reset(){
              id = 0
              token = ""
              emailAddress = ""
              user_password = ""
              name = ""
              role = Role.OTHER
              role_id = ""
              nest_logged_in = 0
      }
}
