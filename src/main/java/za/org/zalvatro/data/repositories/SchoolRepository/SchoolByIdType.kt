/*
 * Captures School as a reflective Type for Gson's fromJson.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.google.gson.reflect.TypeToken

import za.org.zalvatro.data.models.School

class SchoolByIdType : TypeToken<School>()
