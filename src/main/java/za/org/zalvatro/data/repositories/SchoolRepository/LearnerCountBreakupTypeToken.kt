/*
 * Captures AgeGroupCount as a reflected type that Gson can deserialize into.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.google.gson.reflect.TypeToken
import za.org.zalvatro.data.models.AgeGroupCount

class LearnerCountBreakupTypeToken: TypeToken<AgeGroupCount>()
