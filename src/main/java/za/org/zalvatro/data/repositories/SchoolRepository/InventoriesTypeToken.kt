/*
 * Subclassing TypeToken keeps the List<Inventory> element type at runtime, so Gson can build
 * Inventory objects.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.google.gson.reflect.TypeToken
import za.org.zalvatro.data.models.Inventory

class InventoriesTypeToken : TypeToken<List<Inventory>>()
