/*
 * Fills a rating screen from the "ratings" Parcelable array in the fragment arguments. The rating
 * with matrix id 5 gets a gauge chart and text in root views found by tag, and ratings whose
 * parent node id is 5 are grouped into pairs for a RecyclerView. databind runs from onViewCreated,
 * after onCreateView has stored the root it searches. Each gauge is a pie with a fixed 25-unit
 * white slice and a 75-unit arc split by score. The nested adapter draws up to two named gauges
 * per row and hides any slot a row leaves empty.
 */
package za.org.zalvatro.fragments.MyBusiness.View5StarPerformance

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import lecho.lib.hellocharts.model.PieChartData
import lecho.lib.hellocharts.model.SliceValue
import lecho.lib.hellocharts.view.PieChartView
import za.org.zalvatro.R
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.models.RatingMatrix

class TeacherCompetencyScoreFragment : Fragment(), View.OnClickListener {
    /**
     * Set in onCreateView and null before then; databind finds every tagged view through it.
     */
    private var root: View? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.view_5star_performance_step6, container, false)
        return root
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        databind()

        view.findViewById<Button>(R.id.btnBack).setOnClickListener(this)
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

        // Tags are built from the matrix id, so the layout needs views tagged chart_5, textView_5
        // and tv_label_5; the safe calls skip any tag the layout lacks.
        ratings.filter { it.matrixId == 5 }.forEach { rating ->

            val openSans: Typeface? = activity?.let { ResourcesCompat.getFont(it, R.font.open_sans) }

            val pieData: MutableList<SliceValue> = arrayListOf()
            // The fixed white slice leaves 75 units for the score, so the slices sum to 100; a
            // score of 80 gives 25 white, 60 dark green and 15 light green.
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
            // Falls back to the matrix description when info converts to an empty string.
            root?.findViewWithTag<TextView>("textView_${rating.matrixId}")?.text = rating.info.toSafeString().ifEmpty {  rating.matrixDescription }
            root?.findViewWithTag<TextView>("tv_label_${rating.matrixId}")?.text = rating.info.toSafeString().ifEmpty {  rating.matrixDescription }

        }

        // search for child ratings
        val childMatrix : MutableList<List<RatingMatrix>> = mutableListOf()
        // Children of node 5 are split into pairs, and each pair becomes one list row.
        val tempMatrix = ratings.filter { it.parentNodeId == 5 }

        for ( i in tempMatrix.indices step 2 ) {
            val ratingMatrix =  ratings.filter { it.parentNodeId == 5 }
            // Inserting at index 0 reverses the pair order: children A to E give [A,B], [C,D] and
            // [E] in turn, ending as [[E],[C,D],[A,B]]. An odd count leaves a pair with one item.
            childMatrix.add(0, ratingMatrix.drop(i).take(2))
        }

		requireView().findViewById<RecyclerView>(R.id.rvTeacherList).adapter = TeacherScoreAdapter(activity!!, childMatrix)
		// With nested scrolling off, the list does not pass nested scroll events to a scrolling
		// parent.
		requireView().findViewById<RecyclerView>(R.id.rvTeacherList).isNestedScrollingEnabled = false

    }

    /**
     * Each item is a list of up to two ratings, drawn side by side into the X and Y slots of one
     * row.
     */
    class TeacherScoreAdapter(private val context: Context, private val dataList: List<List<RatingMatrix>>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(layoutInflater.inflate(R.layout.teacher_score_list, parent, false))
        }

        override fun getItemCount() = dataList.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because onCreateViewHolder only creates this inner ViewHolder.
            val holderView = holder as ViewHolder

            // get rating
            val rating = dataList[position]


            // A missing first or second rating hides that slot's chart and name instead of drawing
            // it.
            rating.getOrNull(0)?.apply {
                drawChart(this, holderView.chartX,  holderView.textViewX)
            } ?: run {
                holderView.chartX?.visibility = View.GONE
                holderView.textViewX?.visibility = View.GONE
            }

            rating.getOrNull(1)?.apply {
                drawChart(this, holderView.chartY,  holderView.textViewY)
            }?: run {
                holderView.chartY?.visibility = View.GONE
                holderView.textViewY?.visibility = View.GONE
            }

        }

        /**
         * Uses the same gauge slices as the fragment, but labels it with the staff member's first
         * and last name.
         */
        private fun drawChart(data: RatingMatrix, chart: PieChartView, textView: TextView) {

            val openSans: Typeface? = ResourcesCompat.getFont(context, R.font.open_sans)

            val pieData: MutableList<SliceValue> = arrayListOf()
            pieData.add(SliceValue(25f, context.resources.getColor(R.color.white_color)))

            // scored share of the 75% arc
            pieData.add(SliceValue(data.score.toFloat() * 0.75f, context.resources.getColor(R.color.green_dark_dark)))

            // remaining share of the 75% arc
            pieData.add(SliceValue(75f - data.score.toFloat() * 0.75f, context.resources.getColor(R.color.green_20)))

            // generate chart
            val chartData = PieChartData(pieData).apply {
                setHasCenterCircle(true)
                setHasLabels(false)
                setCenterText1(data.score + "%")
                setCenterText1Color(context.resources.getColor(R.color.black_color))
                setCenterText1FontSize(15)
                setCenterText1Typeface(openSans)
                setSlicesSpacing(0)
            }

            chart.pieChartData = chartData
            textView.text = "${data.schoolStaff?.first_name} ${data.schoolStaff?.last_name}"

        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Each position has its own view type, so a holder whose slots were set to GONE is only
         * reused for that same position.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }

        /**
         * Looks up the X and Y chart and name views by tag once per holder, in the
         * teacher_score_list layout.
         */
        inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

            val chartX = itemView.findViewWithTag<PieChartView>("chart_x")
            val chartY = itemView.findViewWithTag<PieChartView>("chart_y")

            val textViewX = itemView.findViewWithTag<TextView>("textView_x")
            val textViewY = itemView.findViewWithTag<TextView>("textView_y")
        }

    }

}
