/*
 * Wraps a no-argument callback and forwards each invocation straight to it.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

internal class SaveRegistrationChecklistCallback(private val callback: () -> Unit): () -> Unit {
    override fun invoke() = callback()
}
