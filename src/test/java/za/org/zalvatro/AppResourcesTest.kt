package za.org.zalvatro

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppResourcesTest {
    @Test
    fun appThemeAppliesAndSplashScreenInflates() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        val themed = ContextThemeWrapper(app, app.applicationInfo.theme)
        val attrs = themed.theme.obtainStyledAttributes(intArrayOf(androidx.appcompat.R.attr.colorPrimary, androidx.appcompat.R.attr.windowActionBar))
        assertEquals(app.getColor(R.color.colorPrimary), attrs.getColor(0, 0))
        assertEquals(false, attrs.getBoolean(1, true))
        attrs.recycle()
        val splash = LayoutInflater.from(themed).inflate(R.layout.splash_screen, null)
        assertEquals(app.getString(R.string.app_name), (splash as android.view.ViewGroup).getChildAt(0).let { (it as TextView).text.toString() })
    }
}
