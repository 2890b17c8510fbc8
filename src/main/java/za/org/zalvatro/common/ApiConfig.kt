package za.org.zalvatro.common

import com.github.kittinunf.fuel.core.FuelManager

object ApiConfig {
    /** The backend's address: the system property `api.base.url` when set (runs and tests point it at the stand-in). */
    val baseUrl: String get() = System.getProperty("api.base.url") ?: "https://app.example/api"

    /**
     * Run this again after login or logout: the Authorization header copies the token only when
     * this runs.
     */
    fun init(){
        if(CurrentUser.loggedIn()){
            FuelManager.instance.basePath = baseUrl
            FuelManager.instance.baseHeaders = mapOf(
                "Content-Type" to "application/json",
                "Authorization" to "bearer ${CurrentUser.token}"
            )
        }else{
            FuelManager.instance.basePath = baseUrl
            FuelManager.instance.baseHeaders = mapOf(
                "Content-Type" to "application/json"
            )
        }
    }
}
