package za.org.zalvatro.data.repositories.SchoolRepository

import za.org.zalvatro.data.models.School

// Hands the submitted school, not the received one, to the callback.
internal class SaveSchoolCallback(private val callback: (School) -> Unit, private val data: School): (School) -> Unit {
    /**
     * Any response fields that differ from data are dropped here.
     */
    override fun invoke(it: School) = callback(data)
}
