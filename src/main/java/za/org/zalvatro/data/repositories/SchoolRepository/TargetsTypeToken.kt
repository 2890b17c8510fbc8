/*
 * Captures the Targets type at runtime so Gson can deserialize into it.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.google.gson.reflect.TypeToken

import za.org.zalvatro.data.models.Targets

class TargetsTypeToken : TypeToken<Targets>()
