/*
 * Adds a batch of non-fee incomes to a school income summary by splitting them between the other
 * and subsidy parts. It then recomputes the actual total and saves the summary before passing it
 * to callback.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import za.org.zalvatro.common.INCOME_TYPES
import za.org.zalvatro.data.models.OtherIncome
import za.org.zalvatro.data.models.SchoolIncomeSummary

class RecordIncomePlusCallback(private val repository:SchoolRepositoryOffline, val incomes:List<OtherIncome>, private val schoolId:Int, private val year:Int, private val callback: (summary: SchoolIncomeSummary?)->Unit) : (SchoolIncomeSummary?)->Unit {
    override fun invoke(summary: SchoolIncomeSummary?) {
        // The last income type counts as "other"; every other type counts as subsidy
        for(income in incomes) {
            if(income.income_name == INCOME_TYPES.last())
                // A null amount received adds 0, and with a null summary or breakup none of these
                // sums are kept.
                summary?.actual?.breakup?.other = (summary?.actual?.breakup?.other ?: 0f) + (income.income_received ?: 0)
            else
                summary?.actual?.breakup?.subsidy = (summary?.actual?.breakup?.subsidy ?: 0f) + (income.income_received ?: 0)
        }

        summary?.actual?.amount = (summary?.actual?.breakup?.learner_fee ?: 0f) + (summary?.actual?.breakup?.subsidy ?: 0f) + (summary?.actual?.breakup?.other ?: 0f)

        repository.getIncomeSummarySet(summary,schoolId,year){
            // callback gets the summary as modified here, not anything the save step reports.
            callback(summary)
        }

    }

}
