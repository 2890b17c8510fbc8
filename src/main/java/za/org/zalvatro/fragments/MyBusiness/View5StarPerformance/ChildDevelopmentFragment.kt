/*
 * Draws a gauge pie chart and a label for each rating whose parentNodeId is 10, in a layout with
 * two detail buttons. onCreateView stores the inflated view in root, and onViewCreated runs
 * databind before attaching the listeners. databind finds each rating's views by tags built from
 * its matrixId. The detail buttons forward this fragment's arguments to the
 * programme-implementation and developmental score fragments.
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

class ChildDevelopmentFragment : Fragment(), View.OnClickListener {

    private var root: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.view_child_development_5star_performance_step1, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        databind()

        requireView().findViewById<Button>(R.id.btnDetails1).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnDetails2).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imgHome, R.id.btnBack -> activity?.onBackPressed()
            // The child fragment gets this fragment's arguments, so it reads the same ratings.
            R.id.btnDetails1 -> HomeScreen.homeScreen?.loadPage(ProgrammeImplementScoreFragment().apply { arguments = this@ChildDevelopmentFragment.arguments })
            R.id.btnDetails2 -> HomeScreen.homeScreen?.loadPage(DevelopmentalScoreFragment().apply { arguments = this@ChildDevelopmentFragment.arguments })
        }
    }

    /**
     * Throws if the arguments or their "ratings" array is absent, because the null result is cast
     * to a non-null List.
     */
    private fun databind(){
        (arguments?.getParcelableArray("ratings")?.toMutableList() as List<RatingMatrix>)
            .filter {
                it.parentNodeId == 10
            }
            .forEach {
                val typeface = activity?.let { fragmentContext -> ResourcesCompat.getFont(fragmentContext, R.font.open_sans) }
                val pieChartData = ArrayList<SliceValue>()

                // The gauge slices total 100: a fixed 25-unit gap, 0.75 × score filled, and the
                // rest of the 75-unit track. A score of 40 gives 25, 30 and 45.
                pieChartData.add(SliceValue(25F, resources.getColor(R.color.white_color)))
                pieChartData.add(SliceValue(0.75F * it.score.toFloat(), resources.getColor(R.color.green_dark_dark)))

                pieChartData.add(SliceValue(75F - (0.75F * it.score.toFloat()), resources.getColor(R.color.green_20)))


                PieChartData(pieChartData).apply {
                    setHasCenterCircle(true)
                    setHasLabels(false)
                    // The centre text is the score as printed by its toString, followed by a
                    // percent sign.
                    centerText1 = "${it.score}"+"%"
                    centerText1Color = resources.getColor(R.color.black_color)
                    centerText1FontSize = 15
                    centerText1Typeface = typeface
                    slicesSpacing = 0
                }.let {pieChartData->
                    root?.findViewWithTag<PieChartView?>("chart_"+it.matrixId)?.pieChartData = pieChartData
                }

                // Chart and label are found by tag, so the layout must tag its views
                // chart_<matrixId> and tv_label_<matrixId>; any that are missing are skipped.
                root?.findViewWithTag<TextView?>("tv_label_"+it.matrixId)?.text = it.matrix.toString()

            }
    }
}
