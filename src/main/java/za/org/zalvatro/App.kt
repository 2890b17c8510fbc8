/*
 * Sets up process-wide state at startup: MultiDex is installed when the base context is attached,
 * then onCreate resets the stored user preference values and initialises ThreeTen time-zone data.
 */
package za.org.zalvatro

import android.app.Application
import android.content.Context

import androidx.multidex.MultiDex

import com.jakewharton.threetenabp.AndroidThreeTen

import za.org.zalvatro.common.android.UserPreference

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        with(UserPreference) { instance(this@App).resetValues() }
        AndroidThreeTen.init(this);
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }
}
