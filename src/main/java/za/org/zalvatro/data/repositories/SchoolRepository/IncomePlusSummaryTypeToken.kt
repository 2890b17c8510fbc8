/*
 * Captures the SchoolIncomeSummary type at runtime for IncomePlusSummaryDeserializable's Gson
 * call.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.google.gson.reflect.TypeToken

import za.org.zalvatro.data.models.SchoolIncomeSummary

class IncomePlusSummaryTypeToken : TypeToken<SchoolIncomeSummary>()
