/*
 * Drives the profile, password, support and about pages end to end under Robolectric through an
 * AppDriver, and checks both what the screens show and what gets stored. Each test starts from the
 * home screen, taps through to a page, types and clicks. It then reads back the backend copy
 * through the app's repository, or the device copy through SchoolData. Helpers open the profile
 * and wait for it to load, read the stored franchisee, take the next view intent and answer the
 * gallery pick with a content URI. The driver is stopped after every test.
 */
package za.org.zalvatro.fragments.MyProfile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import java.io.ByteArrayInputStream
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import za.org.zalvatro.AppDriver
import za.org.zalvatro.R
import za.org.zalvatro.activity.LoginActivity
import za.org.zalvatro.activity.SchoolListingActivity
import za.org.zalvatro.common.android.UserPreference
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.models.Franchisee
import za.org.zalvatro.data.repositories.OfflineRepository.SchoolData

/** My profile, edit it, upload its documents, change password, support, about. */
@RunWith(RobolectricTestRunner::class)
class MyProfileJobsTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own driver and
     * starts from a fresh app.
     */
    private val driver = AppDriver()

    /**
     * Runs after each test, so the next test does not inherit this test's driver.
     */
    @After
    fun stop() = driver.stop()

    /**
     * Goes from home to the Me tab and returns the MeFragment once its fields are filled.
     */
    private fun openProfile(): MeFragment {
        driver.home()
        driver.click(R.id.llMe)
        val me = driver.waitForPage(MeFragment::class.java)
        // The takeIf yields null until the first-name field shows the seeded value, so the
        // assertions that follow run only after the profile has loaded.
        driver.waitFor("the profile") { driver.text(R.id.tv_first_name).takeIf { it == "Fiona" } }
        return me
    }

    /** The franchisee as the backend now holds it, read through the app's own repository. */
    private fun storedFranchisee(): Franchisee {
        var f: Franchisee? = null
        // Reads franchisee 1 from the same repository the app uses, so the checks see what was
        // saved rather than what the screen shows.
        DataFacade(driver.activity).schoolRepository.getFranchiseeById(1) { f = it }
        // Depends on the callback having run before getFranchiseeById returns; otherwise f is
        // still null and !! throws.
        return f!!
    }

    /**
     * Each started activity that is not an ACTION_VIEW is taken off the queue and dropped by
     * takeIf, so the wait ends at the first view intent.
     */
    private fun nextViewIntent(): Intent = driver.waitFor("a view intent") {
        shadowOf(driver.app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }
    }

    @Test
    fun myProfileShowsTheFranchiseesDetailsAndDocumentStatus() {
        openProfile()
        assertEquals("Franchisee", driver.text(R.id.tv_last_name))
        assertEquals("franchisee@zalvatro.test", driver.text(R.id.tv_email_address))
        assertEquals("0825550101", driver.text(R.id.tv_mobile_number))
        assertEquals("8001015009087", driver.text(R.id.tv_government_id))
        // These checks cover the loaded status fields. A document that is not on file shows "N"
        // and its link reads "Upload".
        assertEquals("Paid up", driver.text(R.id.tv_loan_repayment_status))
        assertEquals("Y", driver.text(R.id.tv_eligible_to_assess))
        assertEquals("N", driver.text(R.id.tv_police_clearance))
        assertEquals("Upload", driver.text(R.id.tv_upload_Police_Clearance))
        assertEquals("N", driver.text(R.id.tv_signed_contract))
        assertEquals("Upload", driver.text(R.id.tv_upload_signed_contract_view))
    }

    @Test
    fun editMyProfileIsSavedAndShownAndAnInvalidEmailGetsItsMessage() {
        openProfile()
        driver.click(R.id.tvEdit)
        driver.waitForPage(EditMeFragment::class.java)
        driver.waitFor("the form") { driver.text(R.id.tv_last_name).takeIf { it == "Franchisee" } }

        // The value has no "@", so the save must stop at the email field's error.
        driver.type(R.id.tv_email_address, "fiona-at-example")
        driver.click(R.id.btnSave)
        assertEquals("Enter a valid email address.", driver.view<EditText>(R.id.tv_email_address).error)
        // The rejected save must leave the backend copy unchanged.
        assertEquals("franchisee@zalvatro.test", storedFranchisee().person?.email)

        driver.type(R.id.tv_email_address, "fiona@newmail.test")
        driver.type(R.id.tv_last_name, "Mokoena")
        driver.type(R.id.tv_mobile_number, "0825559999")
        driver.click(R.id.btnSave)
        // The close button exists only once the success dialog is up, so finding it marks the end
        // of the save.
        driver.waitFor("the success dialog") { driver.dialog()?.findViewById<TextView>(R.id.btnClose) }
        val stored = storedFranchisee().person!!
        assertEquals("fiona@newmail.test", stored.email)
        assertEquals("Mokoena", stored.last_name)
        assertEquals("0825559999", stored.contact_no)

        driver.click(R.id.btnClose)
        driver.waitForPage(MeFragment::class.java)
        driver.waitFor("the saved profile") { driver.text(R.id.tv_last_name).takeIf { it == "Mokoena" } }
        assertEquals("fiona@newmail.test", driver.text(R.id.tv_email_address))
    }

    @Test
    fun myProfileShowsAndSavesOffline() {
        openProfile()
        // With the network off, reopening the page through the nav item must load the profile kept
        // on the device.
        driver.network(false)
        driver.click(R.id.nav_me)
        driver.waitForPage(MeFragment::class.java)
        driver.waitFor("the profile kept on the device") { driver.text(R.id.tv_first_name).takeIf { it == "Fiona" } }
        driver.click(R.id.tvEdit)
        driver.waitForPage(EditMeFragment::class.java)
        driver.waitFor("the form") { driver.text(R.id.tv_last_name).takeIf { it == "Franchisee" } }
        driver.type(R.id.tv_last_name, "Mokoena")
        driver.click(R.id.btnSave)
        driver.waitFor("the success dialog") { driver.dialog()?.findViewById<TextView>(R.id.btnClose) }
        driver.click(R.id.btnClose)
        driver.waitForPage(MeFragment::class.java)
        driver.waitFor("the saved profile") { driver.text(R.id.tv_last_name).takeIf { it == "Mokoena" } }
        // The offline save is checked in the device store through SchoolData.
        assertEquals("Mokoena", SchoolData(driver.activity).getFranchisee(1)?.person?.last_name)
    }

    /** Picks an image for the document link [id]: the gallery answers with a picture. */
    private fun pickImage(id: Int) {
        driver.click(id)
        val pick = shadowOf(driver.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val image = Uri.parse("content://media/external/images/media/7")
        shadowOf(driver.activity.contentResolver).registerInputStream(image, ByteArrayInputStream(ByteArray(64)))
        shadowOf(driver.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(image))
        // Lets the app run the queued work that handles the picked result before the caller checks
        // for the upload.
        driver.idle()
    }

    @Test
    fun uploadPoliceClearanceAndSignedContractThenTheyOpenFromTheProfile() {
        openProfile()
        // Sets the permitCamera preference before the upload links are tapped.
        with(UserPreference) { UserPreference.instance(driver.activity).permitCamera = true }

        pickImage(R.id.tv_upload_Police_Clearance)
        // Each upload is awaited until the stored franchisee holds a non-empty document value
        // before the next pick starts.
        driver.waitFor("the police clearance upload") { storedFranchisee().police_clearance_document?.takeIf { it.isNotEmpty() } }
        pickImage(R.id.tv_upload_signed_contract_view)
        driver.waitFor("the contract upload") { storedFranchisee().signed_contract?.takeIf { it.isNotEmpty() } }
        driver.waitFor("the saved profile toast") { driver.toast()?.takeIf { it == "Screenshot successfully uploaded." } }

        val stored = storedFranchisee()
        // Once a document is stored, tapping its link starts a view intent. Its URI must equal the
        // stored value.
        driver.click(R.id.tv_upload_Police_Clearance)
        val clearance = nextViewIntent().data.toString()
        assertEquals(stored.police_clearance_document, clearance)
        driver.click(R.id.tv_upload_signed_contract_view)
        assertEquals(stored.signed_contract, nextViewIntent().data.toString())
        // The stored document is fetched back from its URL and must be non-empty and served as
        // image/png.
        assertTrue(URL(clearance).readBytes().isNotEmpty())
        // Both pictures are stored as the PNG images they are.
        assertEquals("image/png", URL(clearance).openConnection().contentType)
        assertEquals("image/png", URL(stored.signed_contract).openConnection().contentType)
    }

    @Test
    fun aPoliceClearancePickedAfterACancelledContractPickIsStoredAsTheClearance() {
        // A contract pick that is cancelled must not leave the next picked image marked as the
        // contract. The following clearance pick must be stored only as the clearance.
        openProfile()
        with(UserPreference) { UserPreference.instance(driver.activity).permitCamera = true }
        driver.click(R.id.tv_upload_signed_contract_view)
        val pick = shadowOf(driver.activity).nextStartedActivityForResult
        shadowOf(driver.activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        driver.idle()

        pickImage(R.id.tv_upload_Police_Clearance)
        driver.waitFor("the police clearance upload") { storedFranchisee().police_clearance_document?.takeIf { it.isNotEmpty() } }
        assertTrue(storedFranchisee().signed_contract.isNullOrEmpty())
    }

    @Test
    fun changePasswordIsAcceptedAndLeadsBackToLogin() {
        driver.home()
        driver.click(R.id.nav_change_pwd)
        driver.waitForPage(ChangePasswordFragment::class.java)
        // The old password must match the one stored for login, because the later automatic
        // sign-in uses the new value.
        driver.type(R.id.tv_change_old_pwd, "Principal#2026")
        driver.type(R.id.tv_change_new_pwd, "Sunrise#2027")
        driver.type(R.id.tv_change_conf_pwd, "Sunrise#2027")
        driver.click(R.id.btnSubmit)
        driver.waitFor("the password updated dialog") { driver.dialog()?.takeIf { "Password updated" in driver.texts() } }
        driver.click(R.id.btnClose)
        // Closing the dialog leads to LoginActivity, which then opens SchoolListingActivity.
        assertTrue(driver.next() is LoginActivity)
        // Login signs in again with the stored password, now the new one, which the backend accepts.
        assertTrue(driver.next() is SchoolListingActivity)
    }

    @Test
    fun changePasswordRefusesShortOrUnmatchedPasswordsAndOffline() {
        driver.home()
        driver.click(R.id.nav_change_pwd)
        driver.waitForPage(ChangePasswordFragment::class.java)
        driver.type(R.id.tv_change_old_pwd, "Principal#2026")
        // "Short1" has 6 characters, under the minimum of 8, so only the toast appears.
        driver.type(R.id.tv_change_new_pwd, "Short1")
        driver.type(R.id.tv_change_conf_pwd, "Short1")
        driver.click(R.id.btnSubmit)
        assertEquals("The new password must be at least 8 characters", driver.toast())

        driver.type(R.id.tv_change_new_pwd, "Sunrise#2027")
        // The two new passwords differ in their last digit. This gives the toast and the field
        // error, and no success text.
        driver.type(R.id.tv_change_conf_pwd, "Sunrise#2028")
        driver.click(R.id.btnSubmit)
        assertEquals("Confirm password is not matched", driver.toast())
        assertEquals("Confirm password not matched", driver.view<EditText>(R.id.tv_change_conf_pwd).error)
        assertFalse("Password updated" in driver.texts())

        // When offline, the page shows the no-internet dialog and keeps the submit button
        // disabled.
        driver.network(false)
        driver.click(R.id.nav_change_pwd)
        driver.waitForPage(ChangePasswordFragment::class.java)
        driver.waitFor("the online-only message") { driver.dialog()?.takeIf { "No internet connection" in driver.texts() } }
        assertFalse(driver.view<TextView>(R.id.btnSubmit).isEnabled)
    }

    @Test
    fun supportOpensTheGiraffeHelpDesk() {
        driver.home()
        driver.click(R.id.nav_support)
        driver.waitForPage(SupportFragment::class.java)
        // Tapping the help-desk link must start a view intent for the help-desk address.
        driver.click(R.id.txtHelpDeskLink)
        assertEquals("https://helpdesk.example/gas-portal/giraffe/helpdesk", nextViewIntent().data.toString())
    }

    @Test
    fun aboutShowsVersionAndRelease() {
        driver.home()
        driver.click(R.id.nav_about)
        driver.waitForPage(AboutFragment::class.java)
        assertEquals("1.80", driver.text(R.id.tv_Apk_build_version))
        assertEquals("31-Oct-2021", driver.text(R.id.tv_release_date))
    }
}
