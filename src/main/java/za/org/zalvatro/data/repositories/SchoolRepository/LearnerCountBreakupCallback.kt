/*
 * Builds an age-group learner count for one school. Once the data lists arrive, it loads the
 * school's learners offline and writes the totals into the shared result object inside that
 * lookup's callback.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import za.org.zalvatro.common.toInt
import za.org.zalvatro.data.DataLists
import za.org.zalvatro.data.models.AgeGroupCount
import za.org.zalvatro.data.models.AgeGroupCountBreakdown
import za.org.zalvatro.data.repositories.LearnerRepository.LearnerRepositoryOffline

internal class LearnerCountBreakupCallback(
    private val learnerRepo: LearnerRepositoryOffline,
    private val schoolId: Int,
    private val result: AgeGroupCount // AgeGroupCount is from data.models
) : (DataLists?) -> Unit {
    override fun invoke(resdata: DataLists?) {
        learnerRepo.findLearners(schoolId) { learners ->
            val list = learners.filter { it.is_active == true.toInt() && it.is_temporary == false.toInt() }
            // Only active, non-temporary learners are counted, with each flag compared against the
            // Int form of the boolean.
            result.total_learners = list.size
            // With null data lists or no age groups, total_breakdown is left unchanged but
            // total_learners is still set.
            resdata?.ageGroups?.forEach { ageGrp ->
                result.total_breakdown.add(
                    AgeGroupCountBreakdown(
                        ageGrp.id,
                        ageGrp.label,
                        list.count { it.age_group_id == ageGrp.id },
                        ageGrp.minAge)
                )
            }
        }
    }
}
