/*
 * Draws a ring gauge for the entry with matrixId 2 and for every entry whose parentNodeId is 2,
 * all taken from the "ratings" arguments. onCreateView inflates the layout into root, and
 * onViewCreated fills it before wiring the back button. A click on either listed id goes through
 * the activity's back handling.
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

import java.util.ArrayList

import lecho.lib.hellocharts.model.PieChartData
import lecho.lib.hellocharts.model.SliceValue
import lecho.lib.hellocharts.view.PieChartView

import za.org.zalvatro.R
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.models.RatingMatrix

class TeacherChildRatioFragment : Fragment(), View.OnClickListener {
    private var root: View? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.view_5star_performance_step3, container, false)
        return root
    }

    override fun onViewCreated(
        view: View, savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)


        this.databind()


        view.findViewById<Button>(R.id.btnBack).setOnClickListener(this)

    }


    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.imgHome, (za.org.zalvatro.giraffe.R.id.btnBack) -> activity?.onBackPressed()
        }
    }

    private fun databind() {
        // getting RatingMatrix data
        val ratingMatrix =
            arguments?.getParcelableArray("ratings")?.toMutableList() as List<RatingMatrix>

        // filtering template data by parentNodeId == 2 or matrixId == 2
        val matrixData =  ratingMatrix.filter { template: RatingMatrix ->  template.parentNodeId == 2 || template.matrixId == 2  }

        // Each match fills views tagged with its own matrixId, such as "chart_2", "textView_2" and
        // "tv_label_2"; the safe calls skip tags the layout lacks.
        for(matrix in matrixData){

            val openSansFont = activity?.let { ResourcesCompat.getFont(it, R.font.open_sans) }

            // For scores in 0..100 the slices sum to 100: a fixed 25 in white plus the score
            // scaled into 75. A score of 40 gives 25, 30 and 45.
            val chartData = ArrayList<SliceValue>()
            chartData.add(SliceValue(25f, resources.getColor(R.color.white_color)))
            chartData.add(SliceValue(matrix.score.toFloat() * 0.75f, resources.getColor(R.color.green_dark_dark)))
            chartData.add(SliceValue(75f - matrix.score.toFloat() * 0.75f, resources.getColor(R.color.green_20)))

            val pieChartData = PieChartData(chartData)
            pieChartData.setHasCenterCircle(true)
            pieChartData.setHasLabels(false)
            pieChartData.setCenterText1("${matrix.score}%")
            pieChartData.setCenterText1Color(resources.getColor(R.color.black_color))
            pieChartData.setCenterText1FontSize(15)

            pieChartData.setCenterText1Typeface(openSansFont)
            pieChartData.setSlicesSpacing(0)
            // binding
            root?.findViewWithTag<PieChartView>("chart_${matrix.matrixId}")?.pieChartData = pieChartData

            // binding
            root?.findViewWithTag<TextView>("textView_${matrix.matrixId}")?.text = matrix.info.toSafeString().ifEmpty { matrix.matrixDescription }
            // The textView above shows info and falls back to matrixDescription when info reads as
            // empty; this label shows the matrix field as text.
            root?.findViewWithTag<TextView>("tv_label_${matrix.matrixId}")?.text = matrix.matrix.toString()
        }
    }

}
