/*
 * Captures the SchoolExpenseSummary type at runtime for ExpenseSalarySummaryDeserializable's Gson
 * call.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.google.gson.reflect.TypeToken

import za.org.zalvatro.data.models.SchoolExpenseSummary

class ExpenseSalarySummaryTypeToken : TypeToken<SchoolExpenseSummary>()
