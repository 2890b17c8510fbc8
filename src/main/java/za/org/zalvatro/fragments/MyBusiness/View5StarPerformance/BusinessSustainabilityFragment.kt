/*
 * Renders one gauge-style pie chart and one label for each rating whose parentNodeId is 13, and
 * lets five detail buttons open separate score fragments. onCreateView inflates the layout and
 * keeps it in root. onViewCreated then runs databind, which reads the "ratings" parcelable array
 * from the fragment arguments and fills views found by tags built from each rating's matrixId.
 * Each detail screen receives this fragment's own arguments bundle, so it reads the same ratings.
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

class BusinessSustainabilityFragment : Fragment(), View.OnClickListener {

    /**
     * Holds the inflated layout so databind can look up tagged views; onCreateView must set it
     * before onViewCreated runs databind.
     */
    private var root: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.view_5star_performance_step7, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        databind()

        requireView().findViewById<Button>(R.id.btnDetails1).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnDetails2).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnDetails3).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnDetails4).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnDetails5).setOnClickListener(this)

        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imgHome, R.id.btnBack -> activity?.onBackPressed()
            // The new fragment is given this fragment's arguments bundle, so it sees the same
            // "ratings" array.
            R.id.btnDetails1 -> HomeScreen.homeScreen?.loadPage(SchoolCapacityScoreFragment().apply { arguments = this@BusinessSustainabilityFragment.arguments })
            R.id.btnDetails2 -> HomeScreen.homeScreen?.loadPage(FeesCollectionScoreFragment().apply { arguments = this@BusinessSustainabilityFragment.arguments })
            R.id.btnDetails3 -> HomeScreen.homeScreen?.loadPage(LoanPaymentScoreFragment().apply { arguments = this@BusinessSustainabilityFragment.arguments })
            R.id.btnDetails4 -> HomeScreen.homeScreen?.loadPage(TeacherSalaryScoreFragment().apply { arguments = this@BusinessSustainabilityFragment.arguments })
            R.id.btnDetails5 -> HomeScreen.homeScreen?.loadPage(PrincipalSalaryScoreFragment().apply { arguments = this@BusinessSustainabilityFragment.arguments })
        }
    }

    /**
     * The arguments must hold a "ratings" parcelable array; if either is missing, the null result
     * is cast to a non-null List and throws. Elements are cast unchecked to RatingMatrix.
     */
    private fun databind(){
        (arguments?.getParcelableArray("ratings")?.toMutableList() as List<RatingMatrix>)
            .filter {
                it.parentNodeId == 13
            }
            .forEach {
                // The typeface is null when the fragment has no activity.
                val typeface = activity?.let { fragmentContext -> ResourcesCompat.getFont(fragmentContext, R.font.open_sans) }
                val pieChartData = ArrayList<SliceValue>()

                // The three slices sum to 100 and draw a three-quarter gauge with a fixed 25-unit
                // white gap. For a score of 60 the slices are 25, 45 (filled, 0.75 × 60) and 30
                // (the rest of the track, 75 − 45).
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

                // A rating without a matching tagged view is skipped by the safe calls.
                root?.findViewWithTag<TextView?>("tv_label_"+it.matrixId)?.text = it.matrix.toString()

            }
    }
}
