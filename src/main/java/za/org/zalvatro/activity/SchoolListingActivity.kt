/*
 * Lets the signed-in user pick a school, then loads that school's reference data before opening
 * the home screen. On creation the shared DataManager.Factory state is reset. fetchSchools then
 * loads the school list on a worker thread when it is empty, subscribes to push-notification
 * topics, and either binds the list or, when the launching intent carries a matching school_id,
 * skips straight to that school. Choosing a school stores it as
 * DataManager.Factory.schoolInstance. fetchDataLists then fills the Factory's lists before
 * navigateHomeActions starts HomeScreen with the original extras. Logout clears stored preferences
 * and the local database and returns to login.
 */
package za.org.zalvatro.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.common.BuildFlavor
import za.org.zalvatro.common.CurrentUser
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.common.android.UserPreference
import za.org.zalvatro.common.android.showOfflineConfirmation
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.School
import za.org.zalvatro.holders.SchoolListViewHolder

class SchoolListingActivity : AppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.select_school_screen)
        findViewById<TextView>(R.id.txtWelcome).text = "Welcome " + CurrentUser.name
        // fetchSchools below fetches only when schoolList is empty, so whatever this call leaves
        // in that list decides whether a load happens.
        DataManager.Factory.resetAll()
        fetchSchools()
        findViewById<Button>(R.id.btnLogout).setOnClickListener(this)
    }

    /**
     * Builds the adapter over the current schoolList; tapping a row makes that school current and
     * loads its data lists. It runs on the UI thread after the schools arrive, and only here is
     * the logout button made visible.
     */
    fun databind() {
        val adapter = object : RecyclerViewAdapter<School>(DataManager.Factory.schoolList) {
            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder = SchoolListViewHolder(view)

            override fun onItemClick(position: Int, view: View, obj: School) {
                DataManager.Factory.schoolInstance = obj
                fetchDataLists()
            }

            override fun getLayoutId(position: Int, obj: School) = R.layout.schools_list_item
        }
        findViewById<RecyclerView>(R.id.rv_schools_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_schools_list).adapter = adapter
        findViewById<RecyclerView>(R.id.rv_schools_list).isNestedScrollingEnabled = false
        findViewById<Button>(R.id.btnLogout).visibility = View.VISIBLE
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnLogout -> {
                clearLog()
                finish()
                startActivity(Intent(this, LoginActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) })
            }
        }
    }

    /**
     * Back asks for confirmation instead of leaving: Yes closes every activity in this task
     * through finishAffinity, and No only dismisses the dialog.
     */
    override fun onBackPressed() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle("Exit")
        builder.setMessage("Are you sure, you want to exit?")

        builder.setPositiveButton("Yes") { p0, p1 ->
            p0.dismiss()
            finishAffinity()
        }
        builder.setNegativeButton("No") { p0, p1 ->
            p0.dismiss()
        }
        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Wipes stored user preferences and deletes the local giraffe.db database, so the next login
     * starts without cached data.
     */
    private fun clearLog() {
        val preferences = UserPreference.instance(this)
        UserPreference.run { preferences.clearValues.invoke() }
        this.deleteDatabase("giraffe.db")
    }

    /**
     * Loads schools only when none are cached. The repository callback stores the result, then
     * switches to the UI thread for view work. A school_id extra that matches a loaded school
     * bypasses the list: school_id "12" with a school of id 12 goes straight to fetchDataLists.
     */
    private fun fetchSchools() {
        if (DataManager.Factory.schoolList.isEmpty()) {
            val d = showloader(this)
            thread(start = true) {
                DataFacade(this).schoolRepository.getSchools { schools ->
                    DataManager.Factory.schoolList = schools!!
                    runOnUiThread {
                        subscribeToNotificationsFfromSchoolList()
                        if (intent.hasExtra("school_id")) {
                            // Open the school passed in the intent directly, skipping the list
                            if (DataManager.Factory.schoolList.any { it.id == intent.getStringExtra("school_id").toInt() }) {
                                DataManager.Factory.schoolInstance = DataManager.Factory.schoolList.find { it.id == intent.getStringExtra("school_id").toInt() }!!
                                fetchDataLists()
                                return@runOnUiThread
                            }
                        }
                        databind()
                    }
                }
                d.dismiss()
            }
        }
    }

    /**
     * Loads every reference list for the current school on a worker thread. A null result shows
     * the offline prompt and leaves the earlier lists as they were; otherwise each list is copied
     * into DataManager.Factory before navigating. It needs schoolInstance set with a non-null id
     * and name, and it rewrites the name in upper case, so "Oak Park" becomes "OAK PARK".
     */
    fun fetchDataLists() {
        val schoolId = DataManager.Factory.schoolInstance.id!!
        DataManager.Factory.schoolInstance.name = DataManager.Factory.schoolInstance.name!!.toUpperCase()
        val d = showloader(this)
        thread(start = true) {
            DataFacade(this).schoolRepository.getDataLists(schoolId) { dataLists ->
                if (dataLists == null)
                    showOfflineConfirmation(this)
                else {
                    DataManager.Factory.classInfoList = dataLists.classes
                    DataManager.Factory.ageGroupInfoList = dataLists.ageGroups
                    DataManager.Factory.countryList = dataLists.countries
                    DataManager.Factory.provinceList = dataLists.provinces
                    DataManager.Factory.regionList = dataLists.regions
                    DataManager.Factory.cityList = dataLists.cities
                    DataManager.Factory.raceTypeList = dataLists.raceTypes
                    DataManager.Factory.employeeTypeList = dataLists.employeeTypes
                    DataManager.Factory.qualificationTypeList = dataLists.qualificationTypes
                    DataManager.Factory.staffRelationshipList = dataLists.staffRelationships
                    DataManager.Factory.learnerRelationshipList = dataLists.learnerRelationships
                    DataManager.Factory.staffPositionList = dataLists.staffPositions
                    DataManager.Factory.systemEventList = dataLists.systemEvent
                    DataManager.Factory.calendarEventsList = dataLists.calendarEvents
                    // Attaches each position's contracted salary by matching position_id. A
                    // position with no entry in salaries gets 0, so position 3 with no matching
                    // row ends with salary 0.
                    DataManager.Factory.staffPositionList.forEach { dataListPosition -> dataListPosition.salary = dataLists.salaries.find { it.position_id == dataListPosition.id }?.contracted_salary ?: 0 }
                    navigateHomeActions()
                }
            }
            d.dismiss()
        }
    }

    /**
     * Forwards every extra from the intent that opened this screen, such as school_id, to
     * HomeScreen. The local intent shadows the activity's intent, so the extras must be read
     * first.
     */
    fun navigateHomeActions() {
        val extras = intent.extras
        val intent = Intent(this, HomeScreen::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        if (extras != null) {
            intent.putExtras(extras)
        }
        startActivity(intent)
    }

    /**
     * Subscribes to Firebase Cloud Messaging topics for every loaded school: a set of topics
     * chosen by the BuildFlavor comparison, plus one general topic per school and one topic for
     * the user. School 7 always gets prod_SCHOOL_GENERAL_7, whichever branch runs.
     */
    fun subscribeToNotificationsFfromSchoolList() {
        DataManager.Factory.schoolList.forEach {
            val schoolId = it.id
            if ("giraffe" == BuildFlavor.GIRAFFE.apply()) {
                val TOPIC_ENROLL_LEARNER = "prod_LEARNER_ENROLL_${schoolId}"
                val TOPIC_LEARNER_PAYMENT = "prod_LEARNER_PAYMENT_${schoolId}"
                val TOPIC_LEARNER_ATTENDANCE = "prod_LEARNER_ATTENDANCE_${schoolId}"
                val TOPIC_TEMPORARY_ATTENDANCE = "prod_TEMPORARY_ATTENDANCE_${schoolId}"
                FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_ENROLL_LEARNER)
                FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_LEARNER_PAYMENT)
                FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_LEARNER_ATTENDANCE)
                FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_TEMPORARY_ATTENDANCE)
            } else if ("giraffe" == BuildFlavor.MEERKAT.apply()) {
                val TOPIC_ENROLL_LEARNER = "prod_LEARNER_ENROLL_${schoolId}"
                FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_ENROLL_LEARNER)
            }
            val TOPIC_GENERAL_SCHOOL_MESSAGE = "prod_SCHOOL_GENERAL_${schoolId}"
            FirebaseMessaging.getInstance().subscribeToTopic(TOPIC_GENERAL_SCHOOL_MESSAGE)
        }
        val TOPIC = "prod_TOPIC_${CurrentUser.id.toSafeString()}"
        FirebaseMessaging.getInstance().subscribeToTopic(TOPIC)

        // Prints the registration token once retrieval succeeds; a failed task is ignored.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
            if (!task.isSuccessful) return@addOnCompleteListener
            println("FCM_REG_TOKEN: ${task.result?.token}")
        }
    }
}
