/*
 * Pairs a list of School with its callback, so that invoking this no-argument function passes the
 * list on.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import za.org.zalvatro.data.models.School

internal class SchoolListDelivery(
    private val callback: (List<School>) -> Unit,
    private val data: List<School>
) : () -> Unit {

    override fun invoke(): Unit {
        callback(data)
    }
}
