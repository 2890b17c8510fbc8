/*
 * Subclassing TypeToken keeps the List<SchoolIncome> element type at runtime, where erasure would
 * otherwise drop it.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.google.gson.reflect.TypeToken
import za.org.zalvatro.data.models.SchoolIncome

class IncomeByLearnerTypeToken: TypeToken<List<SchoolIncome>>()
