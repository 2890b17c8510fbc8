/*
 * Keeps the full `List<School>` type, which erasure would otherwise reduce to a raw List.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.google.gson.reflect.TypeToken

import za.org.zalvatro.data.models.School

class SchoolListTypeToken : TypeToken<List<School>>()
