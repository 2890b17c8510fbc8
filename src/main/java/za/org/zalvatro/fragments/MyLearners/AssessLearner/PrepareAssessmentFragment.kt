/*
 * Shows the assessment items for three age-group baskets and lets the user prepare a learner
 * assessment for the current school. When the view is created, the first basket panel is shown and
 * its items are loaded. Each basket button loads items for its age group on a worker thread, and
 * the repository callback moves back to the UI thread to turn the item names into a bulleted list
 * and highlight the chosen button and panel. Done submits the preparation and goes back once the
 * repository callback runs. Views for the chosen basket are found by building id names from a
 * suffix string, so layout ids must follow the btn, layout and txt_Basket naming pattern.
 */
package za.org.zalvatro.fragments.MyLearners.AssessLearner

import android.app.Dialog
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.common.AssessmentType
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager

class PrepareAssessmentFragment : Fragment(), View.OnClickListener {
    /**
     * Holds the inflated layout from onCreateView; toggleView uses it for its name-based lookups,
     * so it stays null until inflation.
     */
    private var root: View? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.prepare_assessment, container, false).also { root = it }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<LinearLayout>(R.id.layout23Basket).visibility=View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.layout34Basket).visibility=View.GONE
        requireView().findViewById<LinearLayout>(R.id.layout45Basket).visibility=View.GONE

        requireView().findViewById<Button>(R.id.btn23Basket).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btn34Basket).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btn45Basket).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnDone).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)

        // Age group 2 goes with the suffix "23". The suffix must match the id names that
        // toggleView builds.
        getBasketItems(2, "23")
    }

    /**
     * Each basket button pairs an age group id with a view suffix: 2 with "23", 3 with "34" and 4
     * with "45".
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnBack -> activity?.onBackPressed()
            za.org.zalvatro.giraffe.R.id.btn23Basket -> getBasketItems(2, "23")
            za.org.zalvatro.giraffe.R.id.btn34Basket -> getBasketItems(3, "34")
            za.org.zalvatro.giraffe.R.id.btn45Basket -> getBasketItems(4, "45")
            za.org.zalvatro.giraffe.R.id.btnDone -> savePreparedLearnerAssessment()
        }
    }

    /**
     * Reads the school id on the calling thread, where the !! throws if no id is set. It then
     * shows a loader and queries the repository off the main thread. The callback hands the
     * formatted text to toggleView through runOnUiThread, because views may only be changed on the
     * UI thread.
     */
    private fun getBasketItems(ageGroupId: Int, viewname: String) {
        val schoolId: Int = DataManager.schoolInstance.id!!
        val loader: Dialog? = activity?.showloader();

        thread {
            val assessmentRepository = DataFacade(activity).assessmentRepository;
            assessmentRepository.getBasketAssessmentItems(schoolId, ageGroupId) { data ->
                activity?.runOnUiThread {
                    // Blank and null names are skipped. For example, the names "Ball", null and
                    // "Rope" give "• Ball \n• Rope \n". An empty result gives "", which clears the
                    // basket's text.
                    var datatoshow: String = "";

                    for (item in data) {
                        if (!item.name.isNullOrBlank()) {
                            // fromHtml decodes the numeric entity into a bullet character, and
                            // toString drops any spans so plain text is appended.
                            var bullet: Spanned = Html.fromHtml("&#8226;");
                            datatoshow += bullet.toString() + " " + item.name  + " \n";
                        }
                    }
                    toggleView(datatoshow, viewname)
                }
            }
            loader?.dismiss();
        }
    }

    /**
     * Uses the same threading pattern as getBasketItems. Its callback shows no data and only
     * navigates back on the UI thread.
     */
    private fun savePreparedLearnerAssessment() {
        val schoolId: Int = DataManager.schoolInstance.id!!
        val assessmentTypeId: Int = AssessmentType.LEARNER.apply()
        val loader: Dialog? = activity?.showloader();

        thread {
            val assessmentRepository = DataFacade(activity).assessmentRepository;
            assessmentRepository.prepareLearnersAssessment(schoolId, assessmentTypeId) {
                activity?.runOnUiThread { activity?.onBackPressed() }
            }
            loader?.dismiss();
        }
    }

    private fun toggleView(viewname: String) {
        requireView().findViewById<Button>(R.id.btn23Basket).setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.white_color))
        requireView().findViewById<Button>(R.id.btn34Basket).setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.white_color))
        requireView().findViewById<Button>(R.id.btn45Basket).setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.white_color))

        requireView().findViewById<Button>(R.id.btn23Basket).setTextColor(ContextCompat.getColor(requireActivity(), R.color.green_dark))
        requireView().findViewById<Button>(R.id.btn34Basket).setTextColor(ContextCompat.getColor(requireActivity(), R.color.green_dark))
        requireView().findViewById<Button>(R.id.btn45Basket).setTextColor(ContextCompat.getColor(requireActivity(), R.color.green_dark))

        requireView().findViewById<LinearLayout>(R.id.layout23Basket).visibility=View.GONE
        requireView().findViewById<LinearLayout>(R.id.layout34Basket).visibility=View.GONE
        requireView().findViewById<LinearLayout>(R.id.layout45Basket).visibility=View.GONE
        root?.findViewById<Button>(
            resources.getIdentifier(
                "btn${viewname}Basket", "id",
                activity?.packageName.toString()
            )
        )?.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.green_dark))
        root?.findViewById<Button>(
            resources.getIdentifier(
                "btn${viewname}Basket", "id",
                activity?.packageName.toString()
            )
        )?.setTextColor(ContextCompat.getColor(requireActivity(), R.color.black_color))

        root?.findViewById<LinearLayout>(
            resources.getIdentifier(
                "layout${viewname}Basket",
                "id",
                activity?.packageName.toString()
            )
        )?.visibility=View.VISIBLE
    }

    /**
     * Resets all three buttons to the unselected colours and hides all panels, then highlights the
     * chosen basket, so only one basket ever looks selected. The ids are built from the suffix:
     * "34" looks up btn34Basket, layout34Basket and txt_Basket34.
     */
    fun toggleView(data: String, viewname: String) {
        requireView().findViewById<Button>(R.id.btn23Basket).setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.white_color))
        requireView().findViewById<Button>(R.id.btn34Basket).setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.white_color))
        requireView().findViewById<Button>(R.id.btn45Basket).setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.white_color))

        requireView().findViewById<Button>(R.id.btn23Basket).setTextColor(ContextCompat.getColor(requireActivity(), R.color.green_dark))
        requireView().findViewById<Button>(R.id.btn34Basket).setTextColor(ContextCompat.getColor(requireActivity(), R.color.green_dark))
        requireView().findViewById<Button>(R.id.btn45Basket).setTextColor(ContextCompat.getColor(requireActivity(), R.color.green_dark))

        requireView().findViewById<LinearLayout>(R.id.layout23Basket).visibility=View.GONE
        requireView().findViewById<LinearLayout>(R.id.layout34Basket).visibility=View.GONE
        requireView().findViewById<LinearLayout>(R.id.layout45Basket).visibility=View.GONE
        // These lookups use safe calls, so a suffix with no matching id leaves that view unchanged
        // instead of throwing.
        root?.findViewById<Button>(
            resources.getIdentifier(
                "btn${viewname}Basket", "id",
                activity?.packageName.toString()
            )
        )?.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.green_dark))
        root?.findViewById<Button>(
            resources.getIdentifier(
                "btn${viewname}Basket", "id",
                activity?.packageName.toString()
            )
        )?.setTextColor(ContextCompat.getColor(requireActivity(), R.color.black_color))

        root?.findViewById<LinearLayout>(
            resources.getIdentifier(
                "layout${viewname}Basket",
                "id",
                activity?.packageName.toString()
            )
        )?.visibility=View.VISIBLE

        // The bulleted list from getBasketItems goes into the chosen basket's TextView, replacing
        // whatever the last load put there.
        root?.findViewById<TextView>(
            resources.getIdentifier(
                "txt_Basket${viewname}",
                "id", activity?.packageName.toString()
            )
        )
            ?.text = data
    }
}
