/*
 * Builds the tools menu and routes each button to a page loaded through HomeScreen.homeScreen.
 * Which buttons respond depends on the school held in DataManager: the curriculum button is greyed
 * and left without a listener when the school has no ECD code or the code starts with '1'.
 * Training and reporting are gated by a test between string literals, while reading, resources and
 * home are always wired. Greyed buttons differ only in text colour; they are not disabled, they
 * simply never get this fragment as their listener.
 */
package za.org.zalvatro.fragments.MyCommunications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.fragments.HomeFragment

class MyToolsFragment : Fragment(), View.OnClickListener {


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.my_tools_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.btnResources).setOnClickListener(this)
        requireView().findViewById<ImageButton>(R.id.home).setOnClickListener(this)
        if (DataManager.schoolInstance.ecd_code == null) {
            requireView().findViewById<Button>(R.id.btnCurriculum)
                .setTextColor(resources.getColor(R.color.gray_color))
        } else {
            // Only the first character is checked: a code starting with '1' greys the button, and
            // any other first character enables it.
            if (DataManager.schoolInstance.ecd_code!![0] == '1') {
                requireView().findViewById<Button>(R.id.btnCurriculum)
                    .setTextColor(resources.getColor(R.color.gray_color))
            } else {
                requireView().findViewById<Button>(R.id.btnCurriculum)
                    .setOnClickListener(this)
            }
        }
        // Training and reporting are only enabled for the giraffe and meerkat builds
        if ("giraffe" != "giraffe" && "giraffe" != "meerkat") {
            requireView().findViewById<Button>(R.id.btnTraining)
                .setTextColor(resources.getColor(R.color.gray_color))
        } else {
            // The literal comparisons above always evaluate to false, so this branch always runs
            // and training always gets the listener.
            requireView().findViewById<Button>(R.id.btnTraining)
                .setOnClickListener(this)
        }
        // Same constant-false test as for training, so reporting is also always wired.
        if ("giraffe" != "giraffe" && "giraffe" != "meerkat") {
            requireView().findViewById<Button>(R.id.btnReporting)
                .setTextColor(resources.getColor(R.color.gray_color))
        } else {
            requireView().findViewById<Button>(R.id.btnReporting)
                .setOnClickListener(this)
        }
        requireView().findViewById<Button>(R.id.btnReading).setOnClickListener(this)

    }

    /**
     * Each case builds a fresh fragment and asks the home screen to load it; if
     * HomeScreen.homeScreen is null the tap does nothing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnResources -> {
                val fragment = NestFragment()
                HomeScreen.homeScreen?.loadPage(fragment)
            }
            R.id.btnCurriculum -> {
                // Reachable only when the curriculum listener was attached in onViewCreated.
                val fragment = MyCurriculumStep1()
                HomeScreen.homeScreen?.loadPage(fragment)
            }
            R.id.btnReading -> {
                val fragment = ReadingFragment()
                HomeScreen.homeScreen?.loadPage(fragment)
            }
            R.id.btnTraining -> {
                val fragment = TrainingFragment()
                HomeScreen.homeScreen?.loadPage(fragment)
            }
            R.id.btnReporting -> {
                val fragment = ReportingFragment()
                HomeScreen.homeScreen?.loadPage(fragment)
            }

            R.id.home -> {
                val fragment = HomeFragment()
                HomeScreen.homeScreen?.loadPage(fragment)
            }
        }
    }

}
