/*
 * Acts as the learner menu. It shows the current school's name and, when one is stored, the last
 * learner sync time, and it has buttons that each open a learner screen through the home screen's
 * loadPage. Both onViewCreated and onClick begin with DataManager.Factory.resetAllExceptSchool, so
 * this screen and every screen opened from it start after that reset of the shared state. The
 * enroll button is shown and wired only when the flavor check matches. showScheduleDialog builds a
 * full-width dialog from a layout and fills its texts from the given open and closed values.
 */
package za.org.zalvatro.fragments.MyLearners

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.os.Bundle

import androidx.fragment.app.Fragment

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.BuildFlavor
import za.org.zalvatro.common.android.UserPreference
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.CalendarEvent
import za.org.zalvatro.fragments.HomeFragment
import za.org.zalvatro.fragments.MyLearners.AssessLearner.AssessLearnerFragment
import za.org.zalvatro.fragments.MyLearners.EnrolLearner.EnrollLearnerStep1Fragment
import za.org.zalvatro.fragments.MyLearners.RecordAttendance.RecordAttendanceFragment
import za.org.zalvatro.fragments.MyLearners.ViewLearner.ViewLearnerStep1Fragment

class MyLearnersFragment : Fragment(), View.OnClickListener {
    private var CalendarEvent: CalendarEvent = CalendarEvent()
    private var IsAssessLearner: Boolean? = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.my_learners, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The reset runs before schoolInstance is read on the next line.
        DataManager.Factory.resetAllExceptSchool()

        requireView().findViewById<TextView>(R.id.tv_schoolname).apply {
            text = DataManager.Factory.schoolInstance.name
        }

        // The literal and each BuildFlavor value's string are both upper-cased before comparing.
        // If neither branch matches, the enroll button keeps its layout visibility and gets no
        // listener.
        if ("giraffe".toUpperCase() == BuildFlavor.GIRAFFE.toString().toUpperCase()) {
            requireView().findViewById<Button>(R.id.btnEnrollLearner).setOnClickListener(this)
            requireView().findViewById<Button>(R.id.btnEnrollLearner).visibility = View.VISIBLE
        } else if ("giraffe".toUpperCase() == BuildFlavor.MEERKAT.toString().toUpperCase()) {
            requireView().findViewById<Button>(R.id.btnEnrollLearner).visibility = View.GONE
        }
        // These four controls are wired in every case, all to this fragment's onClick.
        requireView().findViewById<Button>(R.id.btnViewLearner).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnRecordAttendence).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnAssessLearner).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.imgHome).setOnClickListener(this)

        //Set 'Last Synced' details
        val userPreference = UserPreference.instance(activity!!)
        // The sync label keeps its layout visibility unless learners_last_synced_at is non-null
        // and non-empty. In that case the stored value is put into the last_synced_on string and
        // the label is made visible.
        if (!with(UserPreference) { userPreference.learners_last_synced_at }
                .isNullOrEmpty()
        ) {
            requireView().findViewById<TextView>(R.id.tvLastSyncedAt).apply {
                text = getString(
                    R.string.last_synced_on,
                    with(UserPreference) { userPreference.learners_last_synced_at }
                )
                visibility = View.VISIBLE
            }
        }
    }

    override fun onClick(v: View?) {
        // The reset comes before the id is checked, so even a click that matches no branch clears
        // the shared state.
        DataManager.Factory.resetAllExceptSchool()

        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnEnrollLearner -> {
                // This runs after the reset, so the learner's school is set from
                // schoolInstance.copy() and is not cleared by it.
                DataManager.Factory.learnerInstance.school = DataManager.Factory.schoolInstance.copy()
                val fragmentResult = EnrollLearnerStep1Fragment()
                // If HomeScreen.homeScreen is null, the safe call skips loadPage and the click has
                // no visible effect. The same holds in every branch below.
                HomeScreen.homeScreen?.loadPage(fragmentResult, "Learner")
            }
            za.org.zalvatro.giraffe.R.id.btnViewLearner -> {
                val fragmentResult = ViewLearnerStep1Fragment()
                HomeScreen.homeScreen?.loadPage(fragmentResult)
            }
            za.org.zalvatro.giraffe.R.id.btnRecordAttendence -> {
                val fragmentResult = RecordAttendanceFragment()
                HomeScreen.homeScreen?.loadPage(fragmentResult)
            }
            za.org.zalvatro.giraffe.R.id.btnAssessLearner -> {
                val fragmentResult = AssessLearnerFragment()
                HomeScreen.homeScreen?.loadPage(fragmentResult)
            }
            za.org.zalvatro.giraffe.R.id.imgHome -> {
                val fragmentResult = HomeFragment()
                HomeScreen.homeScreen?.loadPage(fragmentResult)
            }
        }
    }

    /**
     * Builds a dialog from the assess_learner_step3 layout. The duration line gets both open and
     * closed, the due line gets closed, and the open line gets the fixed schedule_closed text.
     * Because the dialog is made non-cancelable, its close button is the only way to dismiss it.
     */
    private fun showScheduleDialog(
        open: String, closed: String
    ) {
        val layoutInflaterAndroid =
            activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val lay = layoutInflaterAndroid.inflate(R.layout.assess_learner_step3, null)
        val mydialog = Dialog(activity!!)
        val buttonUpdate = lay.findViewById<Button>(za.org.zalvatro.giraffe.R.id.btnClose)
        val tvScheduleOpen = lay.findViewById<TextView>(R.id.tv_schedule_open)
        val tvDuration = lay.findViewById<TextView>(R.id.tv_duration)
        val tvDue = lay.findViewById<TextView>(R.id.tv_due)

        // Setting the data.
        tvDuration.text = getString(R.string.schedule_duration, open, closed)
        tvDue.text = getString(R.string.schedule_due, closed)
        tvScheduleOpen.text = getString(R.string.schedule_closed)

        buttonUpdate.setOnClickListener {
            mydialog.dismiss()
        }
        // The window's current attributes are copied first, so only width, height and gravity
        // differ from the defaults.
        val params1 = WindowManager.LayoutParams()
        params1.copyFrom(mydialog.window?.getAttributes())
        params1.width = WindowManager.LayoutParams.MATCH_PARENT
        params1.height = WindowManager.LayoutParams.MATCH_PARENT
        params1.gravity = Gravity.CENTER
        // Android requires window features to be requested before setContentView; requesting one
        // afterwards throws.
        mydialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mydialog.setContentView(lay)
        mydialog.setCancelable(false)
        mydialog.getWindow()?.setAttributes(params1)
        // This runs after setAttributes, so the final height is WRAP_CONTENT, replacing the
        // MATCH_PARENT height set in params1. The width stays MATCH_PARENT.
        mydialog.getWindow()?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        // Nothing is shown until this call, so all texts, the listener and the window sizing are
        // already applied when the dialog appears.
        mydialog.show()
    }
}
