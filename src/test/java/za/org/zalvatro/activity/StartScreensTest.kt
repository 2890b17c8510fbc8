package za.org.zalvatro.activity

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import za.org.zalvatro.AppDriver
import za.org.zalvatro.R
import za.org.zalvatro.common.android.UserPreference
import za.org.zalvatro.common.android.UserPreference.token
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.fragments.HomeFragment
import za.org.zalvatro.fragments.ManualSyncFragment
import za.org.zalvatro.fragments.MyBusiness.MyBusinessFragment
import za.org.zalvatro.fragments.MyCommunications.MyToolsFragment
import za.org.zalvatro.fragments.MyLearners.MyLearnersFragment
import za.org.zalvatro.fragments.MyProfile.AboutFragment
import za.org.zalvatro.fragments.MyProfile.ChangePasswordFragment
import za.org.zalvatro.fragments.MyProfile.MeFragment
import za.org.zalvatro.fragments.MyProfile.SupportFragment
import za.org.zalvatro.fragments.MySchool.MySchoolFragment
import za.org.zalvatro.fragments.MyStaff.MyStaffFragment

@RunWith(RobolectricTestRunner::class)
class StartScreensTest {
    private val driver = AppDriver()

    /**
     * Runs after every test, failing ones too, so background posts finish and the backend stops
     * while this test's application still exists.
     */
    @After
    fun stop() = driver.stop()

    /**
     * Fills the login form and taps sign in but does not wait. Callers follow it with
     * driver.next() or a toast wait.
     */
    private fun signIn(email: String, password: String) {
        driver.type(R.id.txtUserName, email)
        driver.type(R.id.txtPwd, password)
        driver.click(R.id.btnSignIn)
    }

    /**
     * Resetting first means the wait can only return a toast shown by action, not one left over
     * from an earlier step. It fails after waitFor's default 15 seconds.
     */
    private fun toastAfter(action: () -> Unit): String {
        ShadowToast.reset()
        action()
        return driver.waitFor("a toast") { driver.toast() }
    }

    /**
     * The stored session token, read through UserPreference's extension property. These tests
     * treat null as signed out.
     */
    private fun token() = with(UserPreference) { UserPreference.instance(driver.app).token }

    /**
     * Gives the drawable resource the bell's current image was made from, so a test can tell the
     * plain icon from the ringing one.
     */
    private fun bell() = shadowOf(driver.view<ImageButton>(R.id.nav_notification).drawable).createdFromResId

    @Test
    fun signInAndSchoolChoiceReachHomeScreenWithTheSchoolsLists() {
        // home() signs in with its default credentials and picks the first school row.
        val home = driver.home()
        assertTrue(home is HomeScreen)
        assertEquals("SUNSHINE EDUCARE", DataManager.schoolInstance.name)
        // Class data is already loaded by the time HomeScreen is reached.
        assertTrue(DataManager.classInfoList.isNotEmpty())
        driver.click(R.id.nav_learners)
        driver.waitForPage(MyLearnersFragment::class.java)
    }

    @Test
    fun franchiseeSignsInToTheListOfTheirSchools() {
        driver.start()
        driver.next()
        signIn("franchisee@zalvatro.test", "Franchisee#2026")
        assertTrue(driver.next() is SchoolListingActivity)
        val list = driver.view<RecyclerView>(R.id.rv_schools_list)
        // The adapter can be empty while the list loads, so the wait keeps idling until it reports
        // exactly two rows.
        driver.waitFor("both schools") { list.adapter?.itemCount?.takeIf { it == 2 } }
        driver.clickRow(R.id.rv_schools_list, 1)
        assertTrue(driver.next() is HomeScreen)
        assertEquals("LITTLE STARS PRESCHOOL", DataManager.schoolInstance.name)
        assertTrue(DataManager.classInfoList.isNotEmpty() && DataManager.ageGroupInfoList.isNotEmpty())
        assertEquals("LITTLE STARS PRESCHOOL", driver.waitForPage(HomeFragment::class.java).view!!.findViewById<TextView>(R.id.tv_schoolname).text.toString())
    }

    @Test
    fun signInRefusesAWrongPasswordATeacherAndAnOfflineDevice() {
        driver.start()
        driver.next()
        // A wrong password is refused with a toast and no new activity.
        assertEquals("Invalid username or password", toastAfter { signIn("principal@zalvatro.test", "wrong") })
        // A teacher account gets the same refusal even with its own correct credentials.
        assertEquals("Invalid username or password", toastAfter { signIn("teacher@zalvatro.test", "Teacher#2026") })
        // Neither refused attempt may leave a token behind.
        assertNull(token())
        driver.network(false)
        // With the network off, sign-in stops with a toast before any request, and no activity is
        // started.
        assertTrue(toastAfter { signIn("principal@zalvatro.test", "Principal#2026") }.contains("offline"))
        assertNull(shadowOf(driver.app).nextStartedActivity)
    }

    @Test
    fun storedCredentialsSignInAgainOnStartOnlineAndOffline() {
        driver.home()
        // Relaunching the launcher activity uses the credentials stored by the first sign-in.
        val launch = driver.app.packageManager.getLaunchIntentForPackage(driver.app.packageName)!!
        driver.open(launch)
        // LoginActivity signs in by itself and moves on to the school list without any typing.
        assertTrue(driver.next() is LoginActivity)
        assertTrue(driver.next() is SchoolListingActivity)
        // Offline, the same path must still work from what was stored earlier.
        driver.network(false)
        driver.open(launch)
        assertTrue(driver.next() is LoginActivity)
        assertTrue(driver.next() is SchoolListingActivity)
        val cached = driver.view<RecyclerView>(R.id.rv_schools_list)
        // The list then holds the single school cached from the online run.
        driver.waitFor("the cached school") { cached.adapter?.itemCount?.takeIf { it == 1 } }
    }

    @Test
    fun forgotPasswordValidatesTheEmailThenShowsTheServersMessage() {
        driver.start()
        driver.next()
        driver.click(R.id.btnForgotPwd)
        assertTrue(driver.next() is ForgotPasswordActivity)
        // An empty email is refused with a toast.
        assertEquals("Please enter your GROW App email address", toastAfter { driver.click(R.id.btnSubmit) })
        driver.type(R.id.tv_forgot_pwd_email, "not-an-email")
        driver.click(R.id.btnSubmit)
        // A malformed email is shown as an error on the field itself, not as a toast.
        assertEquals("Enter a valid email address.", driver.view<EditText>(R.id.tv_forgot_pwd_email).error?.toString())
        driver.type(R.id.tv_forgot_pwd_email, "principal@zalvatro.test")
        // A valid email gets the server's message as a toast, and the app then returns to
        // LoginActivity.
        assertEquals("We have emailed your password reset link to principal@zalvatro.test.", toastAfter { driver.click(R.id.btnSubmit) })
        assertTrue(driver.next() is LoginActivity)
    }

    @Test
    fun switchSchoolShowsTheOtherSchoolsData() {
        driver.home("franchisee@zalvatro.test", "Franchisee#2026", 0)
        assertEquals("SUNSHINE EDUCARE", DataManager.schoolInstance.name)
        driver.click(R.id.nav_switch_schools)
        assertTrue(driver.next() is SchoolListingActivity)
        driver.clickRow(R.id.rv_schools_list, 1)
        assertTrue(driver.next() is HomeScreen)
        // Switching replaces DataManager's school, so the id changes to that of the second row.
        assertEquals(2, DataManager.schoolInstance.id)
        assertEquals("LITTLE STARS PRESCHOOL", driver.waitForPage(HomeFragment::class.java).view!!.findViewById<TextView>(R.id.tv_schoolname).text.toString())
    }

    @Test
    fun logOutFromTheDrawerAndTheSchoolListClearsTheSession() {
        driver.home()
        // The app's local database file, checked before and after logout.
        val db = driver.app.getDatabasePath("giraffe.db")
        assertTrue(db.exists() && token() != null)
        driver.click(R.id.nav_logout)
        // Logout from the drawer finishes HomeScreen, deletes the database and clears the token.
        assertTrue(driver.activity.isFinishing)
        assertTrue(driver.next() is LoginActivity)
        assertFalse(db.exists())
        assertNull(token())

        signIn("principal@zalvatro.test", "Principal#2026")
        assertTrue(driver.next() is SchoolListingActivity)
        assertTrue(token() != null)
        // view() would find the button even while it is hidden, so the wait checks isShown before
        // clicking.
        driver.waitFor("the logout button") { driver.view<TextView>(R.id.btnLogout).takeIf { it.isShown } }
        driver.click(R.id.btnLogout)
        assertTrue(driver.next() is LoginActivity)
        assertNull(token())
    }

    @Test
    fun backOnTheFirstPageAsksThenExits() {
        val home = driver.home()
        // A back press on the first page asks before leaving.
        home.onBackPressed()
        val dialog = driver.waitFor("the exit dialog") { driver.dialog() as? AlertDialog }
        assertTrue(driver.texts().contains("Are you sure, you want to exit?"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        driver.idle()
        assertTrue(home.isFinishing)
    }

    @Test
    fun notificationsListNewestFirstAndTheBellRingsUntilOpened() {
        val home = driver.home()
        var added: Learner? = null
        // The assertion right after this call only holds if the callback runs before
        // enrolLearnerTemp returns.
        DataFacade(home).learnerRepository.enrolLearnerTemp("Lerato", null, 1, DataManager.ageGroupInfoList[0].id!!, DataManager.classInfoList[0].id!!) { added = it }
        assertTrue(added != null)

        assertEquals(R.drawable.notification, bell())
        // Sending this broadcast action switches the bell to its ringing image.
        home.sendBroadcast(Intent("za.org.zalvatro.notification.receiver"))
        driver.idle()
        assertEquals(R.drawable.notification_ring, bell())

        driver.click(R.id.nav_notification)
        val rows = driver.waitFor("the notification list") { driver.dialog()?.findViewById<RecyclerView>(R.id.rvNotifications) }
        // Two notifications are expected, newest first: the temporary learner, then Welcome.
        assertEquals(2, rows.adapter!!.itemCount)
        val titles = (0..1).map { driver.row(R.id.rvNotifications, it).findViewById<TextView>(R.id.tvTitle).text.toString() }
        assertEquals(listOf("Temporary learner added", "Welcome"), titles)
        // Opening the list turns the ringing bell back to the plain one.
        assertEquals(R.drawable.notification, bell())
        driver.click(R.id.btnClose)

        // The drawer item opens the same notification list.
        driver.click(R.id.nav_notifications)
        driver.waitFor("the list from the drawer") { driver.dialog()?.findViewById<RecyclerView>(R.id.rvNotifications) }

        // The test expects a freshly opened HomeScreen for this school to show the ringing bell
        // again.
        driver.open(Intent(driver.app, HomeScreen::class.java).putExtra("school_id", "1"))
        assertEquals(R.drawable.notification_ring, bell())
    }

    @Test
    fun drawerItemsOpenTheirAreasFirstPage() {
        driver.home()
        val drawer = listOf<Pair<Int, Class<out Fragment>>>(
            R.id.nav_learners to MyLearnersFragment::class.java, R.id.nav_myschool to MySchoolFragment::class.java,
            R.id.nav_mystaff to MyStaffFragment::class.java, R.id.nav_mybuisbess to MyBusinessFragment::class.java,
            R.id.nav_me to MeFragment::class.java, R.id.nav_mycommunications to MyToolsFragment::class.java,
            R.id.nav_sync to ManualSyncFragment::class.java, R.id.nav_change_pwd to ChangePasswordFragment::class.java,
            R.id.nav_support to SupportFragment::class.java, R.id.nav_about to AboutFragment::class.java,
            R.id.nav_home to HomeFragment::class.java)
        // Items are clicked in list order, and each click must bring up its own page before the
        // next one.
        for ((item, page) in drawer) {
            driver.click(item)
            driver.waitForPage(page)
        }
        // These three drawer items must stay GONE.
        for (hidden in listOf(R.id.nav_mychild, R.id.nav_mychild_ecdcentre, R.id.nav_myparenting_zone))
            assertEquals(View.GONE, driver.view<View>(hidden).visibility)
    }

    @Test
    fun homeTilesOpenTheirAreasFirstPage() {
        driver.home()
        val tiles = listOf<Pair<Int, Class<out Fragment>>>(
            R.id.learners to MyLearnersFragment::class.java, R.id.myschool to MySchoolFragment::class.java,
            R.id.mystaff to MyStaffFragment::class.java, R.id.llMyBusiness to MyBusinessFragment::class.java,
            R.id.llMe to MeFragment::class.java, R.id.mycommunications to MyToolsFragment::class.java)
        for ((tile, page) in tiles) {
            // Each tile is clicked from a freshly shown HomeFragment, because the previous tile
            // replaced that page.
            driver.click(R.id.nav_home)
            driver.waitForPage(HomeFragment::class.java)
            driver.click(tile)
            driver.waitForPage(page)
        }
        driver.click(R.id.nav_home)
        driver.waitForPage(HomeFragment::class.java)
        // These three home tiles must stay GONE.
        for (hidden in listOf(R.id.mychild, R.id.mychild_ecdcentre, R.id.mycommunicationsforLion))
            assertEquals(View.GONE, driver.view<View>(hidden).visibility)
    }

    @Test
    fun storedCredentialsThatNoLongerSignInLeaveTheLoginForm() {
        driver.home()
        // Changes the stored password so that the automatic sign-in on the next start is refused.
        with(UserPreference) { UserPreference.instance(driver.app).user_password = "changed" }
        val launch = driver.app.packageManager.getLaunchIntentForPackage(driver.app.packageName)!!
        // The refusal shows as a toast and leaves the login form open.
        assertEquals("Invalid username or password", toastAfter { driver.open(launch); assertTrue(driver.next() is LoginActivity) })
        // Signing in by hand afterwards still works.
        signIn("principal@zalvatro.test", "Principal#2026")
        assertTrue(driver.next() is SchoolListingActivity)
    }
}
