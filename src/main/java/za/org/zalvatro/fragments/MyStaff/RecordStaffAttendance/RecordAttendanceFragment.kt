/*
 * Shows the staff attendance menu and clears DataManager.staffAttendanceList each time its view is
 * created. The back button pops the screen. The take and view buttons pass a new fragment to
 * HomeScreen.homeScreen's loadPage, and do nothing when that reference is null.
 */
package za.org.zalvatro.fragments.MyStaff.RecordStaffAttendance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.data.DataManager

class RecordAttendanceFragment : Fragment(), View.OnClickListener {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.record_attendance, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //clear staff attendance list
        DataManager.staffAttendanceList = ArrayList()

        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnTakeAttendance).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnViewAttendance).setOnClickListener(this)

        requireView().findViewById<TextView>(R.id.tv_screen_nav).text =
            getString(R.string.record_staff_attendance)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Back only needs the hosting activity and does nothing if the fragment is detached.
            R.id.btnBack -> activity?.onBackPressed()
            R.id.btnTakeAttendance -> HomeScreen.homeScreen?.loadPage(TakeAttendanceFragment())
            R.id.btnViewAttendance -> HomeScreen.homeScreen?.loadPage(ViewAttendanceFragment())
        }
    }
}
