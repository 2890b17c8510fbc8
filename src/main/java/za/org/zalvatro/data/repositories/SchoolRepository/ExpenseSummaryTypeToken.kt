/*
 * Captures SchoolExpenseSummary as a reflected type for Gson to deserialize into.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.google.gson.reflect.TypeToken
import za.org.zalvatro.data.models.SchoolExpenseSummary

class ExpenseSummaryTypeToken: TypeToken<SchoolExpenseSummary>()
