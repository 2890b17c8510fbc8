/*
 * Shows a pie chart and a caption for the node-24 rating and for each of its children, read from
 * the same "ratings" argument as the other steps. After the view is created, databind builds a
 * three-slice chart for each record. It fills the views tagged "chart_<matrixId>" and
 * "textView_<matrixId>" and makes them visible. Tagged views with no matching record keep the
 * layout's visibility, so the number of charts shown follows the number of records.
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
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.models.RatingMatrix

class FranchiseeScoreFragment : Fragment(), View.OnClickListener {
    private var root: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.view_living_grow_values_step2, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        databind()
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnBack, za.org.zalvatro.giraffe.R.id.imgHome -> activity?.onBackPressed()
        }
    }

    private fun databind(){
        val ratings = arguments?.getParcelableArray("ratings")?.toMutableList() as List<RatingMatrix>


        // Either condition is enough: both the record whose own id is 24 and every record whose
        // parent is 24 are drawn.
        val topMatrix = ratings.filter { rating -> rating.parentNodeId == 24 || rating.matrixId == 24  }
        for (matrix in topMatrix) {
            val font = activity?.let { ResourcesCompat.getFont(it, R.font.open_sans) }
            // 25% blank gap, the remaining 75% is split between the score and the rest
            val values: MutableList<SliceValue> = ArrayList()
            values.add(SliceValue(25f, resources.getColor(R.color.white_color)))
            val value1 = matrix.score.toFloat() * 0.75f
            values.add(SliceValue(value1, resources.getColor(R.color.green_dark_dark)))
            // The remainder slice fills up to 75 after the score share; a score of 80 gives 60 for
            // the score and 15 here.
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
            // A chart and its caption become visible only when a record fills them.
            chart?.visibility = View.VISIBLE

            val label: TextView? = root?.findViewWithTag("textView_${matrix.matrixId}")
            // The caption uses the matrix name and falls back to matrixDescription when the name's
            // toSafeString form is empty.
            label?.text = if(matrix.matrix.toSafeString().isNotEmpty()) matrix.matrix.toSafeString() else matrix.matrixDescription
            label?.visibility = View.VISIBLE
        }

    }



}
