/*
 * Shows the splash layout, waits 1.6 seconds on a background thread, then starts LoginActivity.
 */
package za.org.zalvatro.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread
import za.org.zalvatro.R

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_screen)
        thread(start = true) {
            // The sleep runs off the main thread, so the splash screen keeps drawing during the
            // delay.
            Thread.sleep(1600)
            val i = Intent(baseContext, LoginActivity::class.java)
            startActivity(i)
        }
    }
}
