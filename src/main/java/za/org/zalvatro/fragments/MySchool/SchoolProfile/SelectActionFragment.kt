/*
 * Offers a menu of school profile sections: each of three buttons opens one page through the
 * shared HomeScreen instance, and the fourth hands control back to the activity. Listeners are
 * attached once the view exists, and a single onClick routes all four by view id.
 */
package za.org.zalvatro.fragments.MySchool.SchoolProfile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import unnamed.OperationsFinancialsHrFragment

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen

class SelectActionFragment : Fragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_school_profile_action,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All four buttons share this fragment as their listener, so a new button needs both a
        // line here and a branch in onClick.
        requireView().findViewById<Button>(R.id.btnGeneral).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnCompliance).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnOperations).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnGeneral -> {
                // Every page opens under the same "School" label. If HomeScreen.homeScreen is
                // null, the safe call does nothing and the tap is ignored.
                HomeScreen.homeScreen?.loadPage(GeneralInfoFragment(), "School")
            }

            za.org.zalvatro.giraffe.R.id.btnCompliance -> {
                HomeScreen.homeScreen?.loadPage(ComplianceFragment(), "School")
            }

            za.org.zalvatro.giraffe.R.id.btnOperations -> {
                HomeScreen.homeScreen?.loadPage(OperationsFinancialsHrFragment(), "School")
            }

            za.org.zalvatro.giraffe.R.id.btnBack -> {
                // Leaves this menu through the activity's own back handling rather than loading
                // another page.
                activity?.onBackPressed()
            }
        }
    }
}
