/*
 * Fills the step-4 performance screen from the "ratings" array in the fragment arguments. The
 * rating with matrix id 3 and each rating whose parent node id is 3 are drawn as gauge charts.
 * Each one goes into views whose tags end in that rating's matrix id. databind runs from
 * onViewCreated and reads through root, which onCreateView sets. Each gauge has a 25-unit white
 * slice and a 75-unit arc split into scored and remaining parts.
 */
package za.org.zalvatro.fragments.MyBusiness.View5StarPerformance

import android.graphics.Typeface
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
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.models.RatingMatrix

class TeacherPrincipalScoreFragment : Fragment(), View.OnClickListener {
    /**
     * Null until onCreateView inflates the layout; databind finds the tagged views through it.
     */
    private var root: View? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.view_5star_performance_step4, container, false)
        return root
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        databind()

        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
    }



    override fun onClick(v: View?) {
        when (v?.id) {
            // Either id leads to the activity's back press, which leaves this screen.
            za.org.zalvatro.giraffe.R.id.imgHome, za.org.zalvatro.giraffe.R.id.btnBack -> {
                activity?.onBackPressed()
            }
        }
    }


    private fun databind() {

        // get ratings matrix passed from the previous fragment
        val ratings = arguments?.getParcelableArray("ratings")?.toMutableList() as List<RatingMatrix>

        // The parent and its children are drawn in one pass; the safe calls skip a rating whose
        // tagged views are missing from the layout.
        ratings.filter { it.parentNodeId == 3 || it.matrixId == 3 }.forEach { rating ->

            val openSans: Typeface? = activity?.let { ResourcesCompat.getFont(it, R.font.open_sans) }

            val pieData: MutableList<SliceValue> = arrayListOf()
            // The slices always sum to 100; a score of 40 gives 25 white, 30 dark green and 45
            // light green.
            pieData.add(SliceValue(25f, resources.getColor(R.color.white_color)))

            // scored share of the 75% arc
            pieData.add(SliceValue(rating.score.toFloat() * 0.75f, resources.getColor(R.color.green_dark_dark)))

            // remaining share of the 75% arc
            pieData.add(SliceValue(75f - rating.score.toFloat() * 0.75f, resources.getColor(R.color.green_20)))

            // generate chart
            val chartData = PieChartData(pieData).apply {
                setHasCenterCircle(true)
                setHasLabels(false)
                setCenterText1(rating.score + "%")
                setCenterText1Color(resources.getColor(R.color.black_color))
                setCenterText1FontSize(15)
                setCenterText1Typeface(openSans)
                setSlicesSpacing(0)
            }

            root?.findViewWithTag<PieChartView>("chart_${rating.matrixId}")?.pieChartData = chartData
            // Only charts with a matching rating are made visible, so any other chart keeps the
            // visibility the layout gives it.
            root?.findViewWithTag<PieChartView>("chart_${rating.matrixId}")?.visibility = View.VISIBLE
            root?.findViewWithTag<TextView>("tvDescription_${rating.matrixId}")?.text = rating.matrix
            // Falls back to the matrix description when info converts to an empty string.
            root?.findViewWithTag<TextView>("tvInfo_${rating.matrixId}")?.text = rating.info.toSafeString().ifEmpty {  rating.matrixDescription }

        }
    }

}
