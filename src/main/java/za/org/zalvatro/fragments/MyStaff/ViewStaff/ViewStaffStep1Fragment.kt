/*
 * Shows the school's staff search results as a tappable list and routes the user either to
 * registration or to one staff member's details. onCreateView inflates the layout, then
 * onViewCreated binds the list from DataManager.staffSearchResults, fills the header with the
 * school name and wires the floating button. A row tap passes that staff member's id to
 * ViewStaffStep2Fragment in an argument bundle. Both click paths call
 * DataManager.resetInstance(Staff::class.java) before moving on.
 */
package za.org.zalvatro.fragments.MyStaff.ViewStaff

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.Staff
import za.org.zalvatro.fragments.MyStaff.RegisterStaff.RegisterStaffStep1Fragment
import za.org.zalvatro.holders.StaffListViewHolder

class ViewStaffStep1Fragment : Fragment(), View.OnClickListener {
    /**
     * Set only in onCreateView and returned to the framework; the rest of the fragment reaches
     * views through requireView() instead.
     */
    var root: View? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root =
            inflater.inflate(R.layout.my_staff_view_screen_01, container, false)
        return root
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        databind()

        // Runs after databind, so DataManager.schoolInstance must already be set when this screen
        // opens.
        requireView().findViewById<TextView>(R.id.tvSearchCats).text =
            getString(R.string.grow_with_school, DataManager.schoolInstance.name)

        requireView().findViewById<FloatingActionButton>(R.id.floating_action_button)
            .setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // This runs before the id check, so any click routed here resets the Staff instance, not
        // just the floating button.
        DataManager.resetInstance(Staff::class.java)

        if (v?.id == R.id.floating_action_button) {
            HomeScreen.homeScreen?.loadPage(RegisterStaffStep1Fragment())
        }
    }
    private fun databind() {
        val holder: RecyclerViewAdapter<Staff> =
            object : RecyclerViewAdapter<Staff>(DataManager.staffSearchResults) {
                // Resets the Staff instance before opening the detail screen, the same as the
                // register path in onClick.
                override fun onItemClick(itemIndex: Int, view: View, `object`: Staff) {
                    DataManager.resetInstance(Staff::class.java)
                    // The !! throws a NullPointerException if a search result has a null id.
                    displayStaff(`object`.id!!)
                }

                override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {

                    return StaffListViewHolder(view)

                }

                override fun getLayoutId(position: Int, obj: Staff): Int {
                    return R.layout.staff_list_item
                }


            }
        // The RecyclerView is looked up twice; both lookups resolve the same R.id.rv_staff_list
        // view.
        requireView().findViewById<RecyclerView>(R.id.rv_staff_list).layoutManager =
            LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.rv_staff_list).adapter = holder
    }

    private fun displayStaff(staffId: String) {
        val fragment = ViewStaffStep2Fragment()
        val args = Bundle()
        // ViewStaffStep2Fragment reads the id under the "staff_id" key, so the key must match on
        // both sides.
        args.putString("staff_id", staffId)
        fragment.arguments = args
        // ViewStaffStep3Fragment pops the back stack inclusively by this same "Staff" name when
        // its success dialog closes.
        HomeScreen.homeScreen?.loadPage(fragment, "Staff")
    }



}
