/*
 * Binds a RegistrationChecklist list to its consumer so delivery can run later as a no-argument
 * function, and each call delivers again.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import za.org.zalvatro.data.models.RegistrationChecklist

internal class RegistrationChecklistCallback(private val callback: (List<RegistrationChecklist>) -> Unit, private val data: List<RegistrationChecklist>) : () -> Unit {

    override fun invoke() {
        invokeCallback()
    }

    fun invokeCallback() {
        callback(data)
    }
}
