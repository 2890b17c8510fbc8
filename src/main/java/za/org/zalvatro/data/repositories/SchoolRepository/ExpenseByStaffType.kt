/*
 * Carries the full List<SchoolExpense> type for Gson, which erasure would otherwise lose.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.google.gson.reflect.TypeToken
import za.org.zalvatro.data.models.SchoolExpense

class ExpenseByStaffType : TypeToken<List<SchoolExpense>>()
