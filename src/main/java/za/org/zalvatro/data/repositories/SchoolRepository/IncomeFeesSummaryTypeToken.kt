/*
 * Captures the SchoolIncomeSummary type at runtime for IncomeFeesSummaryDeserializable's Gson
 * call.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.google.gson.reflect.TypeToken

import za.org.zalvatro.data.models.SchoolIncomeSummary

class IncomeFeesSummaryTypeToken : TypeToken<SchoolIncomeSummary>()
