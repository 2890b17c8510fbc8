/*
 * Subclassing TypeToken keeps List<RegistrationChecklist> available at runtime, where erasure
 * would otherwise drop the element type.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.google.gson.reflect.TypeToken

import za.org.zalvatro.data.models.RegistrationChecklist

class RegistrationChecklistType : TypeToken<List<RegistrationChecklist>>()
