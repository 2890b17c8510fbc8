/*
 * Captures the Franchisee type at runtime so Gson can deserialize a Franchisee.
 */
package za.org.zalvatro.data.repositories.SchoolRepository

import com.google.gson.reflect.TypeToken

import za.org.zalvatro.data.models.Franchisee

class FranchiseeTypeToken : TypeToken<Franchisee>()
