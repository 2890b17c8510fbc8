/*
 * Keeps the signed-in user's details, permission flags and sync timestamps in one private
 * SharedPreferences file, read and written through extension properties on the instance it
 * returns. Each setter stages one key through editMe and applies it. The user fields also copy the
 * value into CurrentUser, so stored and in-memory state change together. resetValues reloads
 * CurrentUser from the file, and clearValues wipes both.
 */
package za.org.zalvatro.common.android

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import za.org.zalvatro.common.CurrentUser
import za.org.zalvatro.common.Role
import za.org.zalvatro.common.toSafeString

object UserPreference {

    private const val USER_PREFS_FILENAME = "za.org.zalvatro.user.prefs"

    fun instance(context: Context): SharedPreferences {
        return context.getSharedPreferences(USER_PREFS_FILENAME, Context.MODE_PRIVATE)
    }

    /**
     * opens an editor, runs [operation] on it and applies the changes
     */
    private inline fun SharedPreferences.editMe(operation: (SharedPreferences.Editor) -> Unit) {
        val editMe = edit()
        operation(editMe)
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following read already sees the new value.
        editMe.apply()
    }

    /**
     * puts a key value pair in shared prefs if doesn't exists, otherwise updates value on given [key]
     */
    fun SharedPreferences.Editor.put(pair: Pair<String, Any>) {
        val key = pair.first
        // Only the five types SharedPreferences can store are accepted; anything else, such as a
        // Double, throws IllegalStateException from error.
        when (val value = pair.second) {
            is String -> putString(key, value)
            is Int -> putInt(key, value)
            is Boolean -> putBoolean(key, value)
            is Long -> putLong(key, value)
            is Float -> putFloat(key, value)
            else -> error("Only primitive types can be stored in SharedPreferences")
        }
    }

    var SharedPreferences.permitCamera
        get() = getBoolean("permitCamera", false)
        set(value) {
            this.editMe {
                it.putBoolean("permitCamera", value)
            }
        }

    /**
     * The stored [permitCamera] flag, while the camera permission is still granted: a permission
     * taken back in the system settings is asked for again before the camera opens.
     */
    fun cameraPermitted(context: Context) = instance(context).permitCamera &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    var SharedPreferences.notifyAssessment
        get() = getBoolean("notifyAssessment", false)
        set(value) {
            this.editMe {
                it.putBoolean("notifyAssessment", value)
            }
        }

    var SharedPreferences.token
        get() = getString("token", null)
        set(value) {
            // The user setters dereference value with !!, so assigning null throws before apply
            // runs, leaving both the file and CurrentUser unchanged.
            this.editMe {
                it.putString("token", value!!)
                CurrentUser.token = value
            }
        }

    var SharedPreferences.user_email
        get() = getString("user_email", null)
        set(value) {
            this.editMe {
                it.putString("user_email", value!!)
                CurrentUser.emailAddress = value
            }
        }
    var SharedPreferences.user_password
        get() = getString("user_password", null)
        set(value) {
            this.editMe {
                it.putString("user_password", value!!)
                CurrentUser.user_password = value
            }
        }

    /**
     * A stored id of 0 or less, including an absent key, reads as null; for example, 42 reads back
     * as 42 and 0 as null.
     */
    var SharedPreferences.user_id
        get() = if (getInt("user_id",0)>0) getInt("user_id",0) else null
        set(value) {
            this.editMe {
                it.putInt("user_id", value!!)
                CurrentUser.id = value
            }
        }

    var SharedPreferences.user_name
        get() = getString("user_name", null)
        set(value) {
            this.editMe {
                it.putString("user_name", value!!)
                CurrentUser.name = value
            }
        }
    var SharedPreferences.user_role
        get() = getString("role", null)
        set(value) {
            // The value is stored under the key role, then upper-cased and looked up with
            // Role.valueOf, so text naming no constant throws IllegalArgumentException and the
            // editor is never applied.
            this.editMe {
                it.putString("role", value!!)
                CurrentUser.role = Role.valueOf(value.toUpperCase())
            }
        }
    var SharedPreferences.user_role_id
        get() = getString("role_id", null)
        set(value) {
            this.editMe {
                it.putString("role_id", value!!)
                CurrentUser.role_id = value
            }
        }

    var SharedPreferences.schoolId
        get() = getString("school_id", null)
        set(value) {
            // Unlike the user fields, the school id is only written to the file and not mirrored
            // into CurrentUser.
            this.editMe {
                it.putString("school_id", value!!)
            }
        }

    var SharedPreferences.learners_last_synced_at
        get() = getString("learners_last_synced_at", null)
        set(value) {
            // The sync timestamps accept null without !!; putString with null removes the key, so
            // the getter returns null again.
            this.editMe {
                it.putString("learners_last_synced_at", value)
            }
        }

    var SharedPreferences.staffs_last_synced_at
        get() = getString("staffs_last_synced_at", null)
        set(value) {
            this.editMe {
                it.putString("staffs_last_synced_at", value)
            }
        }

    var SharedPreferences.business_last_synced_at
        get() = getString("business_last_synced_at", null)
        set(value) {
            this.editMe {
                it.putString("business_last_synced_at", value)
            }
        }

    var SharedPreferences.school_last_synced_at
        get() = getString("school_last_synced_at", null)
        set(value) {
            this.editMe {
                it.putString("school_last_synced_at", value)
            }
        }

    /**
     * The property's value is a function: reading clearValues alone changes nothing, and it must
     * be invoked as clearValues() to empty the file and reset CurrentUser.
     */
    val SharedPreferences.clearValues
        get() = {
            editMe {
                it.clear()
                CurrentUser.reset()
            }
        }

    /**
     * Invoked like clearValues, it copies the stored user into CurrentUser only when an email is
     * stored; then token, a positive user_id, name and role must all be present, or !! throws
     * NullPointerException.
     */
    val SharedPreferences.resetValues
        get() = {
            if (!user_email.isNullOrEmpty()) {
                CurrentUser.token = token!!
                CurrentUser.id = user_id!!
                CurrentUser.emailAddress = user_email.toSafeString()
                CurrentUser.user_password = user_password.toSafeString()
                CurrentUser.name = user_name!!
                CurrentUser.role = Role.valueOf(user_role!!.toUpperCase())
            }
        }
}
