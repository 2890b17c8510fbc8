/*
 * Hosts the signed-in main screen: a navigation drawer whose entries swap fragments into one
 * content frame, plus a notification bell. onCreate sets up the drawer, shows HomeFragment and
 * registers a NotificationReceiver; onStart and onStop re-register and release that receiver so
 * only one is live at a time. Every page change goes through loadPage, which also refreshes the
 * bell's visibility from DataManager.schoolInstance. Tapping the bell builds a comma-separated
 * channel list, fetches notifications through SchoolService and shows them in a full-width dialog.
 * A broadcast reaching the receiver only switches the bell to its ringing icon.
 */
package za.org.zalvatro.activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.response
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.Reader

import za.org.zalvatro.R
import za.org.zalvatro.common.BuildFlavor
import za.org.zalvatro.common.CurrentUser
import za.org.zalvatro.common.android.NotificationReceiver
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.common.android.UserPreference
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.Notification
import za.org.zalvatro.fragments.HomeFragment
import za.org.zalvatro.fragments.ManualSyncFragment
import za.org.zalvatro.fragments.MyBusiness.MyBusinessFragment
import za.org.zalvatro.fragments.MyChild.MyChildStep1Fragment
import za.org.zalvatro.fragments.MyCommunications.MyToolsFragment
import za.org.zalvatro.fragments.MyLearners.MyLearnersFragment
import za.org.zalvatro.fragments.MyProfile.AboutFragment
import za.org.zalvatro.fragments.MyProfile.ChangePasswordFragment
import za.org.zalvatro.fragments.MyProfile.MeFragment
import za.org.zalvatro.fragments.MyProfile.MeerkatMyProfile.MeerkatMyProfileStep1Fragment
import za.org.zalvatro.fragments.MyProfile.SupportFragment
import za.org.zalvatro.fragments.MySchool.MySchoolFragment
import za.org.zalvatro.fragments.MyStaff.MyStaffFragment
import za.org.zalvatro.holders.NotificationListViewHolder
import za.org.zalvatro.service.SchoolService

/**
 * Acts as its own click listener for every drawer entry and as the receiver's callback target, so
 * onClick and onReceiveResult are the single entry points for those events.
 */
class HomeScreen : AppCompatActivity(), View.OnClickListener, NotificationReceiver.ResultReceiver {

    /**
     * Holds the registered receiver, or null while none is registered; onStart and onStop use this
     * null check to avoid registering twice or unregistering a receiver that is not registered.
     */
    private var receiver: NotificationReceiver? = null

    companion object {
        /**
         * Process-wide handle to the live screen, set in onCreate and cleared in onDestroy; it is
         * null before the first onCreate and after the last destroy, so readers must null-check
         * it.
         */
        var homeScreen: HomeScreen? = null
    }

    /**
     * The drawer toggle, the first page and the receiver are set up before any flavor-specific
     * menu wiring. A launch intent carrying "school_id" ends by lighting the bell.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.home_screen)
        // Publishing the instance here, before any page loads, makes it visible to code that runs
        // while this screen is being built.
        homeScreen = this

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.title = null
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // Ties the drawer to the toolbar's hamburger button; syncState afterwards makes the icon
        // match the drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(
                this, drawer, findViewById<Toolbar>(R.id.toolbar), R.string.navigation_drawer_open,
                R.string.navigation_drawer_close)
        drawer.addDrawerListener(toggle)
        toggle.syncState()


        var fragment = HomeFragment()
        var tag = getString(R.string.menu_home)

        // Adds the first back-stack entry, which onBackPressed treats as the root page.
        loadPage(fragment, tag)

        //register the notification service
        registerService()


        // Exactly one of the three branches runs, chosen by comparing each BuildFlavor's apply()
        // result with "giraffe" in turn. Each branch shows or hides its own menu rows and wires
        // some of them; rows such as nav_mystaff only receive a listener in the first branch. The
        // listeners set after the branches apply in every case; repeating setOnClickListener on a
        // row only replaces the same listener.
        if ((BuildFlavor.GIRAFFE.apply()).equals("giraffe")) {
            (findViewById<LinearLayout>(R.id.nav_home)).setOnClickListener(this)
            (findViewById<LinearLayout>(R.id.nav_notifications)).setOnClickListener(this)
            (findViewById<LinearLayout>(R.id.nav_learners)).setOnClickListener(this)
            (findViewById<LinearLayout>(R.id.nav_mycommunications)).setOnClickListener(this)
            (findViewById<LinearLayout>(R.id.nav_me)).setOnClickListener(this)
            (findViewById<LinearLayout>(R.id.nav_support)).setOnClickListener(this)
            (findViewById<LinearLayout>(R.id.nav_logout)).setOnClickListener(this)
            (findViewById<LinearLayout>(R.id.nav_change_pwd)).setOnClickListener(this)
            (findViewById<ImageButton>(R.id.nav_notification)).setOnClickListener(this)
            (findViewById<LinearLayout>(R.id.nav_mystaff)).setOnClickListener(this)
            (findViewById<LinearLayout>(R.id.nav_myschool)).setOnClickListener(this)
            (findViewById<LinearLayout>(R.id.nav_mybuisbess)).setOnClickListener(this)
            (findViewById<LinearLayout>(R.id.nav_switch_schools)).setOnClickListener(this)


            (findViewById<LinearLayout>(R.id.nav_mystaff)).visibility = View.VISIBLE
            (findViewById<LinearLayout>(R.id.nav_myschool)).visibility = View.VISIBLE
            (findViewById<LinearLayout>(R.id.nav_mybuisbess)).visibility = View.VISIBLE
            (findViewById<LinearLayout>(R.id.nav_switch_schools)).visibility = View.VISIBLE
            (findViewById<LinearLayout>(R.id.nav_myparenting_zone)).visibility = View.GONE
            (findViewById<LinearLayout>(R.id.nav_mychild_ecdcentre)).visibility = View.GONE
            (findViewById<LinearLayout>(R.id.nav_mychild)).visibility = View.GONE



        } else if ((BuildFlavor.MEERKAT.apply()).equals("giraffe")) {
            (findViewById<LinearLayout>(R.id.nav_learners)).setOnClickListener(this)
            (findViewById<LinearLayout>(R.id.nav_me)).setOnClickListener(this)

            (findViewById<LinearLayout>(R.id.nav_mystaff)).visibility = View.GONE
            (findViewById<LinearLayout>(R.id.nav_myschool)).visibility = View.GONE
            (findViewById<LinearLayout>(R.id.nav_mybuisbess)).visibility = View.GONE
            (findViewById<LinearLayout>(R.id.nav_switch_schools)).visibility = View.GONE

            (findViewById<LinearLayout>(R.id.nav_myparenting_zone)).visibility = View.GONE
            (findViewById<LinearLayout>(R.id.nav_mychild_ecdcentre)).visibility = View.GONE
            (findViewById<LinearLayout>(R.id.nav_mychild)).visibility = View.GONE

            (findViewById<LinearLayout>(R.id.nav_me)).visibility = View.VISIBLE



        } else if ((BuildFlavor.LION.apply()).equals("giraffe")) {
            (findViewById<LinearLayout>(R.id.nav_myparenting_zone)).setOnClickListener(this)
            (findViewById<LinearLayout>(R.id.nav_mychild_ecdcentre)).setOnClickListener(this)
            (findViewById<LinearLayout>(R.id.nav_mychild)).setOnClickListener(this)

            (findViewById<LinearLayout>(R.id.nav_myparenting_zone)).visibility = View.GONE
            (findViewById<LinearLayout>(R.id.nav_mychild_ecdcentre)).visibility = View.VISIBLE
            (findViewById<LinearLayout>(R.id.nav_mychild)).visibility = View.VISIBLE

            (findViewById<LinearLayout>(R.id.nav_learners)).visibility = View.GONE
            (findViewById<LinearLayout>(R.id.nav_mycommunications)).visibility = View.VISIBLE

            (findViewById<LinearLayout>(R.id.nav_me)).visibility = View.GONE
            (findViewById<LinearLayout>(R.id.nav_mystaff)).visibility = View.GONE
            (findViewById<LinearLayout>(R.id.nav_myschool)).visibility = View.GONE

            (findViewById<LinearLayout>(R.id.nav_mybuisbess)).visibility = View.GONE
            (findViewById<LinearLayout>(R.id.nav_switch_schools)).visibility = View.GONE



        }

        (findViewById<LinearLayout>(R.id.nav_mycommunications)).setOnClickListener(this)
        (findViewById<LinearLayout>(R.id.nav_home)).setOnClickListener(this)
        (findViewById<LinearLayout>(R.id.nav_notifications)).setOnClickListener(this)
        (findViewById<LinearLayout>(R.id.nav_support)).setOnClickListener(this)
        (findViewById<LinearLayout>(R.id.nav_sync)).setOnClickListener(this)
        (findViewById<LinearLayout>(R.id.nav_logout)).setOnClickListener(this)
        (findViewById<LinearLayout>(R.id.nav_change_pwd)).setOnClickListener(this)
        (findViewById<ImageButton>(R.id.nav_notification)).setOnClickListener(this)
        (findViewById<LinearLayout>(R.id.nav_about)).setOnClickListener(this)
        (findViewById<TextView>(R.id.tv_username)).setText(CurrentUser.name)
        (findViewById<TextView>(R.id.tv_userrole)).setText(CurrentUser.role.toString())

        // Only the presence of "school_id" matters here; onReceiveResult ignores the bundle's
        // contents and just switches the bell icon to ringing.
        if (this.getIntent().hasExtra("school_id")) {
            val bundle = intent
            onReceiveResult(bundle.extras)
        }
    }

    /**
     * The drawer is closed first so that every choice, including ones that leave the screen, does
     * not leave it open behind the new page.
     */
    override fun onClick(view: View?) {
        (findViewById<DrawerLayout>(R.id.drawer_layout)).closeDrawer(GravityCompat.START)

        when (view?.id) {
            R.id.nav_home -> {
                val fragment = HomeFragment()
                val tag = getString(R.string.menu_home)

                loadPage(fragment, tag)
            }
            R.id.nav_about -> {
                val fragment = AboutFragment()
                val tag = getString(R.string.about_me)

                loadPage(fragment, tag)
            }
            // The drawer row and the toolbar bell (nav_notification below) lead to the same fetch.
            R.id.nav_notifications -> {
                fetchNotifications()
            }

            R.id.nav_support -> {
                val fragment = SupportFragment()
                val tag = getString(R.string.support)

                loadPage(fragment, tag)
            }
            R.id.nav_sync -> {
                val fragment = ManualSyncFragment()
                val tag = getString(R.string.offline_sync)

                loadPage(fragment, tag)
            }
            // Only starts the school list; this screen stays on the back stack unless CLEAR_TOP
            // removes it.
            R.id.nav_switch_schools -> {

                val i = Intent(this, SchoolListingActivity::class.java)
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(i)
            }
            // Preferences and the local database are wiped before finishing, so the login screen
            // opens with no stored session or data.
            R.id.nav_logout -> {
                clearLog()

                finish()

                val i = Intent(this, LoginActivity::class.java)
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(i)
            }
            R.id.nav_change_pwd -> {
                val fragment = ChangePasswordFragment()
                val tag = getString(R.string.change_pwd)

                loadPage(fragment, tag)
            }
            R.id.nav_notification -> {
                fetchNotifications()
            }

            R.id.nav_learners -> {

                val fragment = MyLearnersFragment()
                val tag = getString(R.string.my_learners)

                loadPage(fragment, tag)
            }
            R.id.nav_me -> {
                // Loads MeerkatMyProfileStep1Fragment only when the upper-cased "giraffe" equals
                // BuildFlavor.MEERKAT.toString() upper-cased; otherwise MeFragment is shown under
                // the same title.
                if ("giraffe".toUpperCase() == BuildFlavor.MEERKAT.toString().toUpperCase()) {
                    val fragment = MeerkatMyProfileStep1Fragment()
                    val tag = getString(R.string.view_my_profile)

                    loadPage(fragment, tag)
                } else {

                    val fragment = MeFragment()
                    val tag = getString(R.string.view_my_profile)

                    loadPage(fragment, tag)

                }
            }

            R.id.nav_mystaff -> {
                val fragment = MyStaffFragment()
                val tag = getString(R.string.my_staff)

                loadPage(fragment, tag)
            }
            R.id.nav_myschool -> {
                val fragment = MySchoolFragment()
                val tag = getString(R.string.my_school)

                loadPage(fragment, tag)
            }

            // nav_mychild and nav_mychild_ecdcentre open the same fragment; only the "goto"
            // argument ("profile" or "ecd_center") tells it where to go.
            R.id.nav_mychild -> {
                val fragment = MyChildStep1Fragment()
                val args = Bundle()
                args.putString("goto", "profile")
                fragment.setArguments(args)
                val tag = getString(R.string.my_child)

                loadPage(fragment, tag)
            }

            R.id.nav_mychild_ecdcentre -> {
                val fragment = MyChildStep1Fragment()
                val args = Bundle()
                args.putString("goto", "ecd_center")
                fragment.setArguments(args)
                val tag = getString(R.string.my_child)

                loadPage(fragment, tag)
            }
            R.id.nav_mybuisbess -> {

                val fragment = MyBusinessFragment()
                val tag = getString(R.string.my_buisness)

                loadPage(fragment, tag)
            }
            R.id.nav_mycommunications -> {
                // Uses the literal "MyTools" as both the fragment tag and the back-stack name
                // instead of a string resource.
                loadPage(MyToolsFragment(), "MyTools")
            }

        }

    }

    /**
     * Priority is: close an open drawer, then decide by back-stack depth.
     */
    override fun onBackPressed() {
        var drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        //close navigation if open
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            val stackCount = supportFragmentManager.backStackEntryCount
            // Because loadPage puts every page on the back stack, one entry means only the root
            // page is left; popping it would undo that first replace, so the user is asked to
            // confirm leaving the app instead. With zero entries the default back behaviour runs.
            if (stackCount == 1) {
                showExitDialog()
            } else if (stackCount > 1) {
                supportFragmentManager.popBackStack()
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * Unregistering and then nulling the field lets the next onStart register a new receiver;
     * broadcasts sent while stopped never reach this screen.
     */
    override fun onStop() {
        super.onStop()
        if (receiver != null) {
            unregisterReceiver(receiver)
            receiver = null
        }
    }

    /**
     * On the first start the receiver from onCreate already exists, so this only registers again
     * after onStop.
     */
    override fun onStart() {
        super.onStart()
        if (receiver == null) {
            registerService()
        }
    }

    override fun onDestroy() {
        // The identity check keeps an older instance being destroyed from clearing a newer
        // instance that has already taken the handle.
        if (homeScreen === this) {
            homeScreen = null
        }
        super.onDestroy()
    }

    override fun onReceiveResult(resultData: Bundle?) {
        (findViewById<ImageButton>(R.id.nav_notification)).setImageResource(R.drawable.notification_ring)
    }

    /**
     * "Yes" calls finishAffinity, which closes this activity and those below it in the same task,
     * not just the current page.
     */
    private fun showExitDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Exit")
        builder.setMessage("Are you sure, you want to exit?")
        builder.setPositiveButton("Yes") { dialog, which ->
            dialog.dismiss()
            finishAffinity()
        }
        builder.setNegativeButton("No") { dialog, which ->
            dialog.dismiss()
        }
        val dialog = builder.create()
        dialog.show()
    }

    private fun clearLog() {
        val mPref = UserPreference.instance(this)
        // Fetches the clearValues member from UserPreference for this preference instance and
        // invokes it, wiping the stored values.
        with(UserPreference) { mPref.clearValues }.invoke()
        // Deletes the local "giraffe.db" database, so whatever is stored there must be synced
        // again after the next login.
        deleteDatabase("giraffe.db")
    }

    fun loadPage(fragment: Fragment) {
        // An empty title makes the entry's tag and back-stack name both empty, so such pages
        // cannot be told apart by name later.
        loadPage(fragment, "")
    }

    /**
     * Every call adds a back-stack entry, even when the same page is loaded twice in a row, so
     * each load costs one extra back press.
     */
    fun loadPage(fragment: Fragment, title: String) {
        // Refreshed on every navigation because the selected school may have changed since the
        // last page was shown.
        displayNotificationIcon()
        supportFragmentManager.beginTransaction().replace(R.id.frame_content, fragment, title).addToBackStack(title).commit()
    }

    private fun fetchNotifications() {
        val school = DataManager.schoolInstance
        // A missing school and a school id of 0 are treated alike: both lead to the "Please select
        // child" toast with no request.
        var schoold = school?.id
        if (schoold == null) {
            schoold = 0
        }
        if (schoold != 0) {

            // Builds a comma-separated channel list. With school id 7 and user id 3 it starts as
            // "SCHOOL_GENERAL7,TOPIC_3,"; the first branch then appends
            // "prod_LEARNER_ENROLL_7,prod_LEARNER_PAYMENT_7,prod_LEARNER_ATTENDANCE_7,prod_TEMPORARY_ATTENDANCE_7".
            // If no branch matches, the string is sent with its trailing comma.
            var notifications_channel = "SCHOOL_GENERAL" + schoold.toString() + ",TOPIC_" + CurrentUser.id + ","

            if ((BuildFlavor.GIRAFFE.apply()).equals("giraffe")) {

                notifications_channel = notifications_channel +
                        "prod_LEARNER_ENROLL_" + schoold.toString() + "," +
                        "prod_LEARNER_PAYMENT_" + schoold.toString() + "," +
                        "prod_LEARNER_ATTENDANCE_" + schoold.toString() + "," +
                        "prod_TEMPORARY_ATTENDANCE_" + schoold.toString()

            } else if ((BuildFlavor.MEERKAT.apply()).equals("giraffe")) {

                notifications_channel = notifications_channel + "prod_LEARNER_ENROLL_" + schoold.toString()

            } else if ((BuildFlavor.LION.apply()).equals("giraffe")) {
                // Adds per-learner channels from the last learner search, keyed by each learner's
                // own school_id, not by the selected school; with no search results nothing is
                // added.
                val learners = DataManager.learnerSearchResults

                for (learner in learners) {
                    val payment_notify_channel = "prod_LEARNER_PAYMENT_" + learner.school_id + "_" + learner.id
                    val attendance_notify_channel = "prod_LEARNER_ATTENDANCE_" + learner.school_id + "_" + learner.id
                    // keep the channels of consecutive learners separated
                    if (!notifications_channel.endsWith(",")) {
                        notifications_channel = notifications_channel + ","
                    }
                    notifications_channel = notifications_channel + payment_notify_channel + "," + attendance_notify_channel
                }
            }

            //pass school id to fetch notifications
            val loader = showloader(this@HomeScreen)
            // The loader is shown before the request and dismissed only inside this callback,
            // which runs for both success and failure.
            SchoolService().getNotifications(schoold, notifications_channel).response(object : ResponseDeserializable<List<Notification>> {
                override fun deserialize(reader: Reader): List<Notification> {
                    val gson = Gson()
                    // The anonymous TypeToken subclass keeps the generic List<Notification> type,
                    // which Gson could not recover from a plain class object because of type
                    // erasure.
                    return gson.fromJson(reader, object : TypeToken<List<Notification>>() {}.type)
                }
            }) { request, response, result ->
                when (result) {

                    is Result.Failure -> {
                        val ex = result.getException()
                        // The exception goes only to standard output; the user sees a generic
                        // support message.
                        println(ex)
                        Toast.makeText(this, "Something went wrong. Please contact support.", Toast.LENGTH_LONG).show()
                    }

                    is Result.Success -> {
                        val notifications = result.get()


                        if (notifications.isEmpty()) {
                            Toast.makeText(this, "No notifications found", Toast.LENGTH_LONG).show()
                        } else {

                            // Sorted by date_received, largest first, so the newest entries come
                            // first when that field sorts chronologically; the shadowing name
                            // hides the unsorted list from the rest of this branch.
                            val notifications = notifications.sortedByDescending { it.date_received }

                            showNotificationsDialog(notifications)


                        }

                    }
                }

                // Both outcomes dismiss the loader and reset the bell from ringing to its plain
                // icon, whether or not anything was shown.
                loader.dismiss()
                (findViewById<ImageButton>(R.id.nav_notification)).setImageResource(R.drawable.notification)


            }
        } else {
            Toast.makeText(this, "Please select child", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Shows the list in a cancelable dialog with no title, close button and back press both
     * dismissing it.
     */
    private fun showNotificationsDialog(notifications: List<Notification>) {
        val dialog = Dialog(this@HomeScreen)

        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val notification_view_layout = inflater.inflate(R.layout.notification_view, null)

        val rvNotifications = notification_view_layout.findViewById<RecyclerView>(R.id.rvNotifications)
        val btnClose = notification_view_layout.findViewById<Button>(R.id.btnClose)


        // Every row uses the same layout and holder; the position and item passed to getLayoutId
        // do not affect the choice.
        val recyclerViewAdapter = object : RecyclerViewAdapter<Notification>(notifications) {
            override fun getViewHolder(view: View, i: Int): RecyclerView.ViewHolder {
                return NotificationListViewHolder(view)
            }

            override fun getLayoutId(i: Int, learner_item: Notification): Int {
                return R.layout.notification_list_view
            }

            override fun onItemClick(pos: Int, v: View, item: Notification) {

            }
        }
        rvNotifications.setAdapter(recyclerViewAdapter)

        btnClose.setOnClickListener {
            dialog.dismiss()
        }


        val layoutParams = WindowManager.LayoutParams()
        // Starts from the window's current attributes so only width, height and gravity change.
        layoutParams.copyFrom(dialog.window?.attributes)
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.gravity = Gravity.CENTER
        // Must run before setContentView, since Android rejects window feature requests once
        // content has been set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(notification_view_layout)
        dialog.setCancelable(true)
        dialog.window?.attributes = layoutParams
        // Runs after the attributes above, so the final height is WRAP_CONTENT and only the full
        // width from the copied parameters remains.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        dialog.show()
    }

    /**
     * Listens only for the "za.org.zalvatro.notification.receiver" action; the receiver reports
     * back to this screen through onReceiveResult.
     */
    private fun registerService() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("za.org.zalvatro.notification.receiver")
        receiver = NotificationReceiver(this)
        registerReceiver(receiver, intentFilter)
    }

    /**
     * The bell shows only while a school with a non-zero id is selected, matching the condition
     * under which fetchNotifications sends a request.
     */
    private fun displayNotificationIcon() {
        val school = DataManager.schoolInstance
        var schoold = school?.id

        if (schoold == null) {
            schoold = 0
        }
        // INVISIBLE keeps the bell's space in the toolbar, so the layout does not shift when a
        // school is chosen.
        if (schoold != 0) {
            (findViewById<ImageButton>(R.id.nav_notification)).visibility = View.VISIBLE
        } else {
            (findViewById<ImageButton>(R.id.nav_notification)).visibility = View.INVISIBLE
        }
    }
}
