/*
 * Handles sign-in. On start it reads stored credentials from UserPreference, then either signs in
 * again, shows the login form, or goes straight on, depending on connectivity and the stored
 * token's expiry. signIn sends the credentials through UserService and saves the returned user
 * fields and token to preferences. checkRolesForIsAccessibleToLoginIntoThisApp then picks the role
 * the active BuildFlavor allows. navigateToAction rechecks that stored role, subscribes to
 * Firebase messaging topics and opens SchoolListingActivity or HomeScreen. Preferences are the
 * shared state: navigateToAction and subscribeToNotifications read what signIn wrote, so signIn
 * must save before it navigates.
 */
package za.org.zalvatro.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.os.StrictMode.ThreadPolicy
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.response
import com.github.kittinunf.result.Result
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.Reader
import java.nio.charset.StandardCharsets
import java.util.Date

import org.json.JSONObject

import za.org.zalvatro.R
import za.org.zalvatro.common.BuildFlavor
import za.org.zalvatro.common.CurrentUser
import za.org.zalvatro.common.Role
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toInt
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.common.android.UserPreference
import za.org.zalvatro.common.android.isConnected
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager.Factory
import za.org.zalvatro.data.models.UserInfo
import za.org.zalvatro.data.models.UserRole
import za.org.zalvatro.service.UserService

/**
 * Acts as the click listener for both the sign-in and forgot-password buttons; onClick tells them
 * apart by view id.
 */
class LoginActivity : AppCompatActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On SDK levels above 9, every thread policy check is turned off for the main thread.
        if (Build.VERSION.SDK_INT > 9) {
            val policy = ThreadPolicy.Builder().permitAll().build()
            StrictMode.setThreadPolicy(policy)
        }
        val ctx: Context = this
        val userPreference: SharedPreferences =
            UserPreference.instance(ctx)
        val user_id = with(UserPreference) { userPreference.user_id }
        val user_email: String? = with(UserPreference) { userPreference.user_email }
        val user_token: String? = with(UserPreference) { userPreference.token }
        val user_password: String? = with(UserPreference) { userPreference.user_password }
        // Automatic handling needs all four stored values; if any one is null, only the empty
        // login form is shown.
        if (user_id != null && user_email != null && user_token != null && user_password != null) {
            // When online, the form is shown but signIn runs at once with the stored email and
            // password, so the form is only left for use if that sign-in fails.
            if (ctx.isConnected()) {
                setContentView(R.layout.login_page)
                findViewById<TextView>(R.id.btnSignIn).setOnClickListener(this)
                findViewById<TextView>(R.id.btnForgotPwd).setOnClickListener(this)
                findViewById<TextView>(R.id.txtAppVersion).text = "Version: 1.80\nReleased: 31-Oct-2021}\nBuild: prod_"
                signIn(user_email, user_password)
            } else if (check_Is_TokenExpired(user_token)) {
                setContentView(R.layout.login_page)
                val signInButton = findViewById<TextView>(R.id.btnSignIn)
                signInButton.setOnClickListener(this)

                val loginSupport = findViewById<TextView>(R.id.btnForgotPwd)
                loginSupport.setOnClickListener(this)

                val versionInfo = findViewById<TextView>(R.id.txtAppVersion)
                versionInfo.text = "Version: 1.80\nReleased: 31-Oct-2021}\nBuild: prod_"
            } else {
                // Offline with an unexpired token, no network call is made and navigation relies
                // on the role already stored.
                navigateToAction()
            }
        } else {
            setContentView(R.layout.login_page)
            val signInButton = findViewById<TextView>(R.id.btnSignIn)
            signInButton.setOnClickListener(this)

            val loginSupport = findViewById<TextView>(R.id.btnForgotPwd)
            loginSupport.setOnClickListener(this)

            val versionInfo = findViewById<TextView>(R.id.txtAppVersion)
            versionInfo.text = "Version: 1.80\nReleased: 31-Oct-2021}\nBuild: prod_"
        }
    }

    override fun onClick(v: View?) {
        val vid = v?.id
        // vid is null when v is null, so neither branch runs.
        if (vid  == R.id.btnSignIn) {
            val txtUserName = findViewById<EditText>(R.id.txtUserName)
            val txtPassword = findViewById<EditText>(R.id.txtPwd)
            val isAvailable = this.isConnected()
            if(isAvailable == true){
                val user_email = txtUserName.text.toString()
                val user_pwd = txtPassword.text.toString()
                signIn(user_email, user_pwd)
            }
            else
            {
                Toast.makeText(this, "Your connection status appears to be offline. Internet connectivity is required for logging into the app.", Toast.LENGTH_LONG).show()
            }
        }
        else if (vid  == R.id.btnForgotPwd) {
            val intent = Intent(this, ForgotPasswordActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            this.startActivity(intent)
        }
    }
    private fun signIn(username: String, password: String) {
        // The loader stays up until the response callback dismisses it at the end of either result
        // branch.
        val mdialog = this.showloader()
        val gson = Gson()
        // Sends the username, the password and a fixed version string, and deserializes the body
        // as a UserInfo.
        UserService().validationUser(
            username,
            password,
            "1.80"
        ).response(object : ResponseDeserializable<UserInfo> {
            override fun deserialize(reader: Reader): UserInfo? {
                return gson.fromJson<UserInfo>(reader, object : TypeToken<UserInfo>() {}.type)
            }
        })
        { request, response, result ->
            when (result) {
                is Result.Success -> {
                    val obj = result.get()
                    val userPreference = UserPreference.instance(this)
                    // These fields are written before the role check, so a rejected user's values
                    // stay stored until clearLog wipes them below.
                    with(UserPreference) { userPreference.user_id = obj.user.id }
                    with(UserPreference) { userPreference.user_email = obj.user.email }
                    // The typed password is stored rather than anything from the response;
                    // onCreate reuses it for automatic sign-in on the next launch.
                    with(UserPreference) { userPreference.user_password = password }
                    with(UserPreference) { userPreference.user_name = obj.user.name }
                    // school_staff is nullable, so these two lines pass a possibly null id through
                    // toSafeString before storing it.
                    with(UserPreference) { userPreference.user_role_id = (obj.user.school_staff?.id).toSafeString() }
                    with(UserPreference) { userPreference.schoolId = (obj.user.school_staff?.school_id).toSafeString() }
                    with(UserPreference) { userPreference.token = obj.token }

                    // An empty string means none of the user's roles is allowed for this flavor.
                    val loginRole = checkRolesForIsAccessibleToLoginIntoThisApp(obj.user.roles)
                    if(loginRole.isNotEmpty())
                    {
                        with(UserPreference) { userPreference.user_role = loginRole }
                        navigateToAction()
                    }
                    else
                    {
                        // Clears stored preferences and the local database, so the next launch
                        // shows the empty form.
                        clearLog()
                        Toast.makeText(this, "Invalid username or password", Toast.LENGTH_LONG).show()
                    }
                }
                is Result.Failure -> {
                    val ex = result.getException()
                    println(ex)
                    // The failure body is read as a string; Utils.handleAPIError turns it into a
                    // list of messages, and each one becomes its own toast.
                    val errorString = ex.response.body().asString("application/json")
                    val errors = Utils.handleAPIError(errorString)
                    for (error in errors) {
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show()
                    }
                }
            }
            mdialog.dismiss()
        }
    }

    private fun subscribeToNotifications() {
        val userPreference = UserPreference.instance(this)
        // Learner topics are subscribed only when the LION flavor check matches, and they use the
        // list fetchLearners stores in Factory.learnerSearchResults.
        if ("giraffe" == BuildFlavor.LION.apply()) {
            fetchLearners()
            Factory.learnerSearchResults.forEach {
                // For a learner with school_id 3 and id 12, this gives
                // "prod_LEARNER_PAYMENT_3_12".
                val payment_notification = "prod_LEARNER_PAYMENT_${it.school_id}_${it.id}"
                val attendance_notification = "prod_LEARNER_ATTENDANCE_${it.school_id}_${it.id}"
                FirebaseMessaging.getInstance().subscribeToTopic(payment_notification)
                FirebaseMessaging.getInstance().subscribeToTopic(attendance_notification)
            }
        }
        // Whatever the flavor, the user is subscribed to the school-wide topic and to a topic
        // built from the stored user_role_id.
        FirebaseMessaging.getInstance().subscribeToTopic(
            "prod_SCHOOL_GENERAL_" + with(UserPreference) { userPreference.schoolId }
        )
        FirebaseMessaging.getInstance().subscribeToTopic(
            "prod_TOPIC_" + (with(UserPreference) { userPreference.user_role_id }).toSafeString()
        )

        // The instance token is only printed; a failed task returns without output.
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    return@OnCompleteListener
                }
                val fcm_smg = "FCM_REG_TOKEN: ${task.result?.token}"
                println(fcm_smg)
            })
    }

    private fun navigateToAction() {
        val userPreference: SharedPreferences = UserPreference.instance(this)
        // Rejection works by substring: the lowercased stored role is rejected if it contains the
        // teacher or parent role text, so a stored "Principal" passes.
        if("giraffe" == BuildFlavor.GIRAFFE.apply()) {
            if ((with(UserPreference) { userPreference.user_role }).toSafeString().lowercase().contains((Role.TEACHER.toString()).lowercase())
                || (with(UserPreference) { userPreference.user_role }).toSafeString().lowercase().contains((Role.PARENT.toString()).lowercase())) {
                Toast.makeText(this, "Invalid username or password", Toast.LENGTH_LONG).show()
            }
            else {
                subscribeToNotifications()
                navigateSchoolActions()
            }
        }
        else if("giraffe" == BuildFlavor.MEERKAT.apply()) {
            if ((with(UserPreference) { userPreference.user_role }).toSafeString().lowercase().contains((Role.TEACHER.toString()).lowercase())) {
                // The school id is put on this activity's own intent because navigateSchoolActions
                // copies that intent's extras into the next screen's intent.
                getIntent().putExtra("school_id", with(UserPreference) { userPreference.schoolId })
                subscribeToNotifications()
                navigateSchoolActions()
            } else {
                Toast.makeText(this, "Invalid username or password", Toast.LENGTH_LONG).show()
            }
        }
        else if("giraffe" == BuildFlavor.LION.apply()) {
            if ((with(UserPreference) { userPreference.user_role }).toSafeString().lowercase().contains((Role.PARENT.toString()).lowercase())) {
                subscribeToNotifications()
                navigateHomeActions()
            } else {
                Toast.makeText(this, "Invalid username or password", Toast.LENGTH_LONG).show()
            }
        }
    }
    private fun navigateSchoolActions(){
        // Any extras of the intent that started this activity are carried over to the next screen.
        val extras = intent.extras
        val homeScreen = Intent(this, SchoolListingActivity::class.java)
        homeScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        if(extras!=null)
            homeScreen.putExtras(extras)
        startActivity(homeScreen)
    }
    private fun navigateHomeActions(){
        val extras = intent.extras
        val homeScreen = Intent(this, HomeScreen::class.java)
        homeScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        if(extras!=null)
            homeScreen.putExtras(extras)
        startActivity(homeScreen)
    }

    private fun fetchLearners() {
        val parentId = CurrentUser.id
        val ctx: Context = this
        val mdialog = ctx.showloader()
        DataFacade(ctx).learnerRepository.findLearnersByParent(parentId) {
            // Only permanent, active learners, ordered by first name
            Factory.learnerSearchResults = it
                .filter { l ->
                    l.is_temporary == false.toInt()
                    && l.is_active == true.toInt()
                }.sortedBy { l -> l.first_name!!.lowercase() }

            // The date fields are reformatted in place on the stored learner objects through
            // Utils.formatAppDate.
            for (l in Factory.learnerSearchResults) {
                l.date_of_birth = Utils.formatAppDate(l.date_of_birth)
                l.enrolled_at = Utils.formatAppDate(l.enrolled_at)
                l.started_on = Utils.formatAppDate(l.started_on)
            }

            // The toast fires when the filter leaves no learners.
            if ((Factory.learnerSearchResults.isNullOrEmpty())) {
                Toast.makeText(ctx, "Your child is not enrolled or Active.", Toast.LENGTH_SHORT).show()
            }
        }
        // The dialog is dismissed as soon as findLearnersByParent returns, not inside its
        // callback.
        mdialog.dismiss()
    }

    /**
     * Keeps the roles whose lowercased name equals the role allowed by the active flavor. For
     * example, under GIRAFFE, roles [Teacher, Principal] keep only Principal, and "Principal" is
     * returned.
     */
    private fun checkRolesForIsAccessibleToLoginIntoThisApp(roles:List<UserRole>): String {
        var rolesCheckedData = mutableListOf<UserRole>()
        if("giraffe" == BuildFlavor.GIRAFFE.apply())
        {
            rolesCheckedData = roles.filter {
                it.name?.lowercase() == Role.FRANCHISEE.toString().lowercase() || it.name?.lowercase() == Role.PRINCIPAL.toString().lowercase() }.toMutableList()
        }
        else if("giraffe" == BuildFlavor.MEERKAT.apply())
        {
            rolesCheckedData = roles.filter {
                it.name?.lowercase() == Role.TEACHER.toString().lowercase() }.toMutableList()
        }
        else if("giraffe" == BuildFlavor.LION.apply())
        {
            rolesCheckedData = roles.filter {
                it.name?.lowercase() == Role.PARENT.toString().lowercase() }.toMutableList()
        }

        // Only the first match's name is returned, with its original casing; the result is "" when
        // nothing matches.
        return if(rolesCheckedData.isNotEmpty()) rolesCheckedData[0].name!! else return ""
    }

    private fun clearLog() {
        val userPreference: SharedPreferences = UserPreference.instance(this)
        val clearValues = with(UserPreference) { userPreference.clearValues }
        clearValues.invoke()
        // Deletes the local database file named "giraffe.db" along with the cleared preference
        // values.
        this.deleteDatabase("giraffe.db")
    }

    private fun check_Is_TokenExpired(token : String) : Boolean{
        // The JWT payload is the second dot-separated part
        val splitToken = token.split(".")
        // Assumes the token has at least one dot; the part after the first dot is Base64-decoded
        // as UTF-8 JSON.
        val newEncryptedTokenWithBearer = splitToken[1]
        val dataExp = String(android.util.Base64.decode(newEncryptedTokenWithBearer, android.util.Base64.DEFAULT), StandardCharsets.UTF_8)
        // The "exp" claim is read as text and parsed as an Int count of seconds.
        val getExpValue = JSONObject(dataExp).get("exp").toString()
        val timestamp : Long = Date().time / 1000
        // With now at 2000 seconds and exp 1500, the result is true (expired); when exp equals
        // now, the result is false.
        return timestamp > Integer.parseInt(getExpValue)

    }
}
