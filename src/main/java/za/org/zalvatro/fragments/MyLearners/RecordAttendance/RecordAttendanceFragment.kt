/*
 * Shows an attendance menu with Back, Take Attendance and View Attendance buttons.
 * DataManager.resetAllExceptSchool runs when the view is created and again on every click. Back
 * defers to the activity, and the other two buttons ask HomeScreen to load the matching attendance
 * fragment under the "Attendance" title.
 */
package za.org.zalvatro.fragments.MyLearners.RecordAttendance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.data.DataManager

class RecordAttendanceFragment : Fragment(), View.OnClickListener{
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.record_attendance, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Resetting here means that arriving at this menu, including by going back to it, discards
        // the shared state the reset clears.
        DataManager.resetAllExceptSchool()
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnTakeAttendance).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnViewAttendance).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // The reset runs before the id is checked, so it also happens for Back and for any id that
        // matches no branch.
        DataManager.resetAllExceptSchool()
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnBack -> {
                // Navigation is left to the activity's back handling rather than loading a page
                // directly.
                activity?.onBackPressed()
            }
            za.org.zalvatro.giraffe.R.id.btnTakeAttendance-> {
                HomeScreen.homeScreen?.loadPage(TakeAttendanceFragment(),"Attendance")
            }
            za.org.zalvatro.giraffe.R.id.btnViewAttendance-> {
                HomeScreen.homeScreen?.loadPage(ViewAttendanceFragment(),"Attendance")
            }
        }
    }


}
