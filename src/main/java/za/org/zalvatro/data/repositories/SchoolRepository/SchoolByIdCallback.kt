package za.org.zalvatro.data.repositories.SchoolRepository

import za.org.zalvatro.data.models.School

/**
 * Unlike its siblings, it must be invoked with a School argument.
 */
internal class SchoolByIdCallback(private val callback: (School) -> Unit, private val data: School) : (School) -> Unit {

    // The passed school is ignored; the captured one is handed on.
    override fun invoke(it: School) {
        callback(data)
    }

}
