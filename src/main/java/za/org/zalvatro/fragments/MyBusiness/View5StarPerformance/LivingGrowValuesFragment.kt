/*
 * Shows the first step of the values view: a pie chart and a caption for each rating whose parent
 * node is 23, plus a details button that leads to the FranchiseeScoreFragment step. Both screens
 * read the same "ratings" argument bundle, which is passed on unchanged, so the next step filters
 * its own records from the same data. Charts and captions are found by the tags "chart_<matrixId>"
 * and "tv_label_<matrixId>" in the root view kept from onCreateView.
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

class LivingGrowValuesFragment : Fragment(), View.OnClickListener {
    private var root: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.view_living_grow_values_step1, container, false)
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
            za.org.zalvatro.giraffe.R.id.btnDetails1 -> {
                val frg = FranchiseeScoreFragment()
                // Hands over the same Bundle so the score step finds its "ratings" array; if
                // HomeScreen.homeScreen is null, the click opens nothing.
                frg.arguments = arguments
                HomeScreen.homeScreen?.loadPage(frg)
            }

            za.org.zalvatro.giraffe.R.id.btnBack, za.org.zalvatro.giraffe.R.id.imgHome -> activity?.onBackPressed()
        }
    }

    private fun databind(){
        val ratings = arguments?.getParcelableArray("ratings")?.toMutableList() as List<RatingMatrix>


        // Only children of node 23 are drawn, one chart each; a record with no matching tagged
        // view is passed over by the safe calls.
        val topMatrix = ratings.filter { rating -> rating.parentNodeId == 23 }
        for (matrix in topMatrix) {
            val font = activity?.let { ResourcesCompat.getFont(it, R.font.open_sans) }
            // 25% blank gap, the remaining 75% is split between the score and the rest
            val values: MutableList<SliceValue> = ArrayList()
            values.add(SliceValue(25f, resources.getColor(R.color.white_color)))
            // A score of 40 gives 30 for this slice and 45 for the remainder, which with the 25
            // gap makes 100.
            val value1 = matrix.score.toFloat() * 0.75f
            values.add(SliceValue(value1, resources.getColor(R.color.green_dark_dark)))
            val value2 = 75f - matrix.score.toFloat() * 0.75f
            values.add(SliceValue(value2, resources.getColor(R.color.green_20)))

            val data = PieChartData(values)
            data.setHasCenterCircle(true)
            data.setHasLabels(false)
            data.setCenterText1((matrix.score + "%"))
            data.setCenterText1Color(resources.getColor(R.color.black_color))
            data.setCenterText1FontSize(15)
            data.setCenterText1Typeface(font)
            data.setSlicesSpacing(0)

            val chart: PieChartView? = (root?.findViewWithTag("chart_${matrix.matrixId}"))
            chart?.pieChartData = data

            val label: TextView? = (root?.findViewWithTag("tv_label_${matrix.matrixId}"))
            // Here the caption is set straight from matrix, with no fallback text and no change to
            // visibility.
            label?.text = matrix.matrix
        }

    }



}
