/*
 * Shows the stored school's name on a landing screen for the parenting zone and routes three
 * buttons. School details and school calendar each build a fresh fragment and hand it to the home
 * screen's loadPage, while the home button steps back through the activity's back handling.
 * onViewCreated registers this fragment as the one click listener, and onClick switches on the
 * clicked view's id.
 */
package za.org.zalvatro.fragments.MyParentingZone

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.data.DataManager

class MyParentingZoneStep1Fragment : Fragment(), View.OnClickListener {
    /**
     * Holds the layout inflated in onCreateView, but the other methods look views up through
     * requireView() rather than through this field.
     */
    private var root: View? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.my_parenting_zone_step1, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tv_schoolname = requireView().findViewById<TextView>(R.id.tv_schoolname)
        tv_schoolname.setText(DataManager.schoolInstance.name)
        requireView().findViewById<ImageButton>(R.id.imgHome).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnSchoolDetails).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnSchoolCalendar).setOnClickListener(this)
    }

    /**
     * A click from any other id does nothing. If HomeScreen.homeScreen is null, the safe call
     * skips the page change without any message.
     */
    override fun onClick(view: View?) {

        when (view?.id) {
            za.org.zalvatro.giraffe.R.id.btnSchoolDetails-> {
                val someFragment: Fragment = MyParentingZoneSchoolDetailsStep3Fragment()
                HomeScreen.homeScreen?.loadPage(someFragment)
            }
            za.org.zalvatro.giraffe.R.id.btnSchoolCalendar->{
               val someFragment: Fragment = MyParentingZoneSchoolCalendarStep2Fragment()
               HomeScreen.homeScreen?.loadPage(someFragment)
            }
            za.org.zalvatro.giraffe.R.id.imgHome->{
                activity?.onBackPressed()
            }
        }
    }
}
