/*
 * Subclassing TypeToken keeps List<YTDIncome> readable at runtime despite generic erasure.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.google.gson.reflect.TypeToken

import za.org.zalvatro.data.models.YTDIncome

class PerformanceYTDSummaryType : TypeToken<List<YTDIncome>>()
