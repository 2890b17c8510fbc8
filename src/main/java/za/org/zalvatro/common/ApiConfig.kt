package za.org.zalvatro.common

import com.github.kittinunf.fuel.core.FuelManager

object ApiConfig {
    /**
     * Run this again after login or logout: the Authorization header copies the token only when
     * this runs.
     */
    fun init(){
        if(CurrentUser.loggedIn()){
            FuelManager.instance.basePath = "https://app.example/api"
            FuelManager.instance.baseHeaders = mapOf(
                "Content-Type" to "application/json",
                "Authorization" to "bearer ${CurrentUser.token}"
            )
        }else{
            FuelManager.instance.basePath = "https://app.example/api"
            FuelManager.instance.baseHeaders = mapOf(
                "Content-Type" to "application/json"
            )
        }
    }
}
