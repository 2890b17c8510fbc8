/*
 * Draws a gauge pie chart and a text label for each rating whose parentNodeId is 19, and offers
 * one detail button that opens the franchise meetings attendance screen. onCreateView keeps the
 * inflated view in root for databind's tag lookups. onViewCreated binds the data first and then
 * attaches the click listeners. The ratings come from the "ratings" parcelable array in the
 * arguments, which are passed on unchanged to the detail screen.
 */
package za.org.zalvatro.fragments.MyBusiness.View5StarPerformance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import lecho.lib.hellocharts.model.PieChartData
import lecho.lib.hellocharts.model.SliceValue
import lecho.lib.hellocharts.view.PieChartView

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.data.models.RatingMatrix

class ComplianceGrowStandardsFragment : Fragment(), View.OnClickListener {

    /**
     * Set in onCreateView and read by databind, which relies on the layout already being inflated.
     */
    private var root: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.view_5star_performance_step13, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        databind()

        requireView().findViewById<Button>(R.id.btnDetails1).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imgHome, R.id.btnBack -> activity?.onBackPressed()
            R.id.btnDetails1 -> HomeScreen.homeScreen?.loadPage(FranchiseMeetingsAttendanceFragment().apply { arguments = this@ComplianceGrowStandardsFragment.arguments })
        }
    }

    /**
     * Requires a "ratings" array in the arguments; if it is missing, the cast throws.
     */
    private fun databind(){
        (arguments?.getParcelableArray("ratings")?.toMutableList() as List<RatingMatrix>)
                .filter {
                    it.parentNodeId == 19
                }
                .forEach {
                    val typeface = activity?.let { fragmentContext -> ResourcesCompat.getFont(fragmentContext, R.font.open_sans) }
                    val pieChartData = ArrayList<SliceValue>()

                    // The slices sum to 100: white 25, filled 0.75 × score, and light 75 minus the
                    // filled part. A score of 80 gives 25, 60 and 15, and a score of 100 fills
                    // three quarters of the ring.
                    pieChartData.add(SliceValue(25F, resources.getColor(R.color.white_color)))
                    pieChartData.add(SliceValue(0.75F * it.score.toFloat(), resources.getColor(R.color.green_dark_dark)))

                    pieChartData.add(SliceValue(75F - (0.75F * it.score.toFloat()), resources.getColor(R.color.green_20)))


                    PieChartData(pieChartData).apply {
                        setHasCenterCircle(true)
                        setHasLabels(false)
                        centerText1 = "${it.score}"+"%"
                        centerText1Color = resources.getColor(R.color.black_color)
                        centerText1FontSize = 15
                        centerText1Typeface = typeface
                        slicesSpacing = 0
                    }.let {pieChartData->
                        root?.findViewWithTag<PieChartView?>("chart_"+it.matrixId)?.pieChartData = pieChartData
                    }

                    // Labels here use the textView_<matrixId> tag and take matrix directly rather
                    // than through toString.
                    root?.findViewWithTag<TextView?>("textView_"+it.matrixId)?.text = it.matrix

                }
    }
}
