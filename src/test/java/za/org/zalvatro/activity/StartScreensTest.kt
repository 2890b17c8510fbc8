package za.org.zalvatro.activity

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import za.org.zalvatro.AppDriver
import za.org.zalvatro.R
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.fragments.MyLearners.MyLearnersFragment

@RunWith(RobolectricTestRunner::class)
class StartScreensTest {
    private val driver = AppDriver()

    @After
    fun stop() = driver.stop()

    @Test
    fun signInAndSchoolChoiceReachHomeScreenWithTheSchoolsLists() {
        val home = driver.home()
        assertTrue(home is HomeScreen)
        assertEquals("SUNSHINE EDUCARE", DataManager.schoolInstance.name)
        assertTrue(DataManager.classInfoList.isNotEmpty())
        driver.click(R.id.nav_learners)
        driver.waitForPage(MyLearnersFragment::class.java)
    }
}
