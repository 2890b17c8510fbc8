/*
 * Captures SchoolPerformanceRevenue as a reflective Type, so Gson knows what to build.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.google.gson.reflect.TypeToken

import za.org.zalvatro.data.models.SchoolPerformanceRevenue

class PerformanceRevenueSummaryType : TypeToken<SchoolPerformanceRevenue>()
