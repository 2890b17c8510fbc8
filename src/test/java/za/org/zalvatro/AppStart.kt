package za.org.zalvatro

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README): the backend stand-in up, SplashActivity launched from the manifest, each
 * screen's texts printed and saved as target/screens/N-Name.png. With -Dstart.email and
 * -Dstart.password it signs in, picks the first school and goes on to HomeScreen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val driver = AppDriver()
    private var shown = 0

    private fun show() {
        val name = driver.activity.javaClass.simpleName
        println("== Screen ${++shown}: $name\n" + driver.texts().joinToString("\n") { "   $it" })
        driver.screenshot(File("target/screens/$shown-$name.png"))
    }

    @Test
    fun start() {
        driver.start()
        show()
        driver.next()
        show()
        val email = System.getProperty("start.email") ?: return driver.stop()
        driver.type(R.id.txtUserName, email)
        driver.type(R.id.txtPwd, System.getProperty("start.password").orEmpty())
        driver.click(R.id.btnSignIn)
        driver.next()
        show()
        driver.clickRow(R.id.rv_schools_list, 0)
        driver.next()
        show()
        driver.stop()
    }
}
