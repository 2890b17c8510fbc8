/*
 * Subclassing TypeToken captures School as a runtime type, which SchoolResponseDeserializer reads
 * through type.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.google.gson.reflect.TypeToken
import za.org.zalvatro.data.models.School

class SchoolTypeToken : TypeToken<School>()
