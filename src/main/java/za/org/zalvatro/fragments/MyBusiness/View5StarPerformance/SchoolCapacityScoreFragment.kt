/*
 * Draws the score of each rating entry with matrixId 14 as a ring gauge on this screen. It then
 * parses the JSON details of the last such entry into three per-month records and shows them as
 * small gauges in a list. onCreateView inflates the layout into root. onViewCreated fills it from
 * the "ratings" arguments and then wires the back button. The nested adapter draws each monthly
 * record with the same gauge recipe the fragment uses and adds a month-year caption.
 */
package za.org.zalvatro.fragments.MyBusiness.View5StarPerformance

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

import lecho.lib.hellocharts.model.PieChartData
import lecho.lib.hellocharts.model.SliceValue
import lecho.lib.hellocharts.view.PieChartView

import za.org.zalvatro.R
import za.org.zalvatro.common.toDate
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.models.RatingMatrix
import za.org.zalvatro.data.models.RatingMatrixForMonth

class SchoolCapacityScoreFragment : Fragment(), View.OnClickListener {

    /**
     * Set in onCreateView and read by databind to find views by tag; it is null until the layout
     * is inflated.
     */
    private var root: View? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.view_5star_performance_step8, container, false)
        return root
    }

    override fun onViewCreated(
        view: View, savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)


        this.databind()


        view.findViewById<Button>(R.id.btnBack).setOnClickListener(this)

    }


    /**
     * A click from a view whose id matches either listed id goes through the activity's back
     * handling; any other id is ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.imgHome, (za.org.zalvatro.giraffe.R.id.btnBack) -> activity?.onBackPressed()
        }
    }

    /**
     * Expects a "ratings" parcelable array of RatingMatrix in the arguments; if it is absent, the
     * cast throws. The gauges are bound first, and the monthly list is built only when the last
     * match has details.
     */
    private fun databind() {
        // getting RatingMatrix data
        val ratingMatrix =
            arguments?.getParcelableArray("ratings")?.toMutableList() as List<RatingMatrix>

        // filtering template data by matrixId == 14
        var matrixData =
            ratingMatrix.filter { template: RatingMatrix -> template.matrixId == 14 }

        // Each match binds to views tagged with its own matrixId, e.g. "chart_14" and
        // "tv_label_14"; if root has no such view, the safe calls skip it.
        for(matrix in matrixData){

            val openSansFont = activity?.let { ResourcesCompat.getFont(it, R.font.open_sans) }

            // For scores in 0..100 the slices sum to 100: a fixed 25 in white, then 75 split by
            // score. A score of 60 gives 25, 45 and 30, so the dark arc fills 60 percent of the
            // coloured three quarters.
            val chartData = ArrayList<SliceValue>()
            chartData.add(SliceValue(25f, resources.getColor(R.color.white_color)))
            chartData.add(
                SliceValue(matrix.score.toFloat() * 0.75f, resources.getColor(R.color.green_dark_dark))
            )
            chartData.add(
                SliceValue(75f - matrix.score.toFloat() * 0.75f, resources.getColor(R.color.green_20))
            )

            val pieChartData = PieChartData(chartData)
            // The center circle turns the pie into a ring with the score text in its middle;
            // labels and slice gaps are off, so only the arcs show.
            pieChartData.setHasCenterCircle(true)
            pieChartData.setHasLabels(false)
            pieChartData.setCenterText1("${matrix.score}%")
            pieChartData.setCenterText1Color(resources.getColor(R.color.black_color))
            pieChartData.setCenterText1FontSize(15)
            pieChartData.setCenterText1Typeface(openSansFont)
            pieChartData.setSlicesSpacing(0)
            // binding
            root?.findViewWithTag<PieChartView>("chart_${matrix.matrixId}")?.pieChartData = pieChartData
            root?.findViewWithTag<TextView>("tv_label_${matrix.matrixId}")?.text = matrix.info.toString()
        }

        val monthly_data_list = arrayListOf<List<RatingMatrixForMonth>>()

        // Only the last entry with matrixId 14 is used, and only if its metricDetails string is
        // non-empty; Gson maps that JSON onto one RatingMatrixForMonth.
        if(matrixData.isNotEmpty() && matrixData.last().metricDetails.isNullOrEmpty().not() ) {
            var monthly_list_data = arrayListOf<RatingMatrixForMonth>()
            val monthly_data =
                Gson().fromJson(matrixData.last().metricDetails, RatingMatrixForMonth::class.java)

            // The three records copy the same parsed fields. They differ only in the twelfth
            // argument (the March, April or May metric value) and the last one, a string of the
            // current year followed by "-3-3", "-4-4" or "-5-5".
            monthly_list_data.add(
                RatingMatrixForMonth(
                    monthly_data.school_capacity,
                    monthly_data.year_for_calculation,
                    monthly_data.enrolled_learners_count_up_to_march,
                    monthly_data.enrolled_learners_count_up_to_april,
                    monthly_data.enrolled_learners_count_up_to_may,
                    monthly_data.mean_enrolled_learners,
                    monthly_data.mean_capacity_percent_value,
                    monthly_data.march_metric_value,
                    monthly_data.april_metric_value,
                    monthly_data.may_metric_value,
                    monthly_data.metric_value,
                    monthly_data.march_metric_value,
                    Calendar.getInstance().get(Calendar.YEAR).toString() + "-" + "3-3"
                )
            )

            monthly_list_data.add(
                RatingMatrixForMonth(
                    monthly_data.school_capacity,
                    monthly_data.year_for_calculation,
                    monthly_data.enrolled_learners_count_up_to_march,
                    monthly_data.enrolled_learners_count_up_to_april,
                    monthly_data.enrolled_learners_count_up_to_may,
                    monthly_data.mean_enrolled_learners,
                    monthly_data.mean_capacity_percent_value,
                    monthly_data.march_metric_value,
                    monthly_data.april_metric_value,
                    monthly_data.may_metric_value,
                    monthly_data.metric_value,
                    monthly_data.april_metric_value,
                    Calendar.getInstance().get(Calendar.YEAR).toString() + "-" + "4-4"
                )
            )

            monthly_list_data.add(
                RatingMatrixForMonth(
                    monthly_data.school_capacity,
                    monthly_data.year_for_calculation,
                    monthly_data.enrolled_learners_count_up_to_march,
                    monthly_data.enrolled_learners_count_up_to_april,
                    monthly_data.enrolled_learners_count_up_to_may,
                    monthly_data.mean_enrolled_learners,
                    monthly_data.mean_capacity_percent_value,
                    monthly_data.march_metric_value,
                    monthly_data.april_metric_value,
                    monthly_data.may_metric_value,
                    monthly_data.metric_value,
                    monthly_data.may_metric_value,
                    Calendar.getInstance().get(Calendar.YEAR).toString() + "-" + "5-5"
                )
            )

            monthly_data_list.add(monthly_list_data)
        }

        // This is true only when the block above ran, because the one row it adds always holds
        // three records.
        if(monthly_data_list.isNotEmpty() && monthly_data_list[0].isNotEmpty()) {
            // activity!! relies on the fragment being attached, which holds while onViewCreated
            // runs.
            val customAdapter = MonthlyScoreAdapter(activity!!, monthly_data_list)
            view?.findViewById<RecyclerView>(R.id.rvMonthlyList)?.adapter = customAdapter

            // Turning off nested scrolling lets the list move with its scrolling parent instead of
            // scrolling by itself.
            view?.findViewById<RecyclerView>(R.id.rvMonthlyList)?.isNestedScrollingEnabled =
                false
        }
    }
    /**
     * Each item of dataList is one row. onBindViewHolder shows the row's first three records in
     * slots X, Y and Z and hides any slot whose record is missing. Records past the third are not
     * shown.
     */
    class MonthlyScoreAdapter(
        private val context: Context,
        private val dataList: List<List<RatingMatrixForMonth>>
    ) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val layoutInflater = LayoutInflater.from(context)

        /**
         * Looks up the three charts and their captions by tag once per holder; a tag missing from
         * monthly_score_list leaves that field null.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val chartX: PieChartView? = itemView.findViewWithTag("chart_x")
            val chartY: PieChartView? = itemView.findViewWithTag("chart_y")
            val chartZ: PieChartView? = itemView.findViewWithTag("chart_z")
            val textViewX: TextView? = itemView.findViewWithTag("textView_x")
            val textViewY: TextView? = itemView.findViewWithTag("textView_y")
            val textViewZ: TextView? = itemView.findViewWithTag("textView_z")
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ViewHolder {
            val view = layoutInflater.inflate(R.layout.monthly_score_list, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int = dataList.size

        override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int
        ) {

            val viewHolder = holder as ViewHolder

            // Process data for chartX
            val dataX = dataList[position]
            // With the fragment's three monthly records all three slots are drawn. A row with only
            // two records would hide slot Z, and a present record needs its tagged views, or the
            // !! throws.
            val matrixDataX = dataX.getOrNull(0)
            if (matrixDataX != null) {
                drawChart(matrixDataX, viewHolder.chartX!!, viewHolder.textViewX!!)
            } else {
                viewHolder.chartX?.visibility = View.GONE
                viewHolder.textViewX?.visibility = View.GONE

            }

            // Process data for chartY
            val matrixDataY = dataX.getOrNull(1)
            if (matrixDataY != null) {
                drawChart(matrixDataY, viewHolder.chartY!!, viewHolder.textViewY!!)
            } else {
                viewHolder.chartY?.visibility = View.GONE
                viewHolder.textViewY?.visibility = View.GONE
            }

            // Process data for chartZ
            val matrixDataZ = dataX.getOrNull(2)
            if (matrixDataZ != null) {
                drawChart(matrixDataZ, viewHolder.chartZ!!, viewHolder.textViewZ!!)
            } else {
                viewHolder.chartZ?.visibility = View.GONE
                viewHolder.textViewZ?.visibility = View.GONE
            }
        }

        /**
         * Builds the same 25 / score*0.75 / remainder ring as the fragment. It then writes a
         * caption of the short month name, a dash and the year, both read from the record's date
         * with the pattern yyyy-MM-dd. A null date leaves the month part empty.
         */
        private fun drawChart(matrixData: RatingMatrixForMonth, chart: PieChartView, textView: TextView) {
            // Customize chart and textView based on the provided matrixData

            val openSansFont = context?.let { ResourcesCompat.getFont(it, R.font.open_sans) }

            val chartData = ArrayList<SliceValue>()
            chartData.add(SliceValue(25f, context.resources.getColor(R.color.white_color)))
            chartData.add(SliceValue(matrixData!!.score.toFloat() * 0.75f, context.resources.getColor(R.color.green_dark_dark)))
            chartData.add(SliceValue(75f - matrixData!!.score.toFloat() * 0.75f, context.resources.getColor(R.color.green_20)))

            val pieChartData = PieChartData(chartData)
            pieChartData.setHasCenterCircle(true)
            pieChartData.setHasLabels(false)
            pieChartData.setCenterText1("${matrixData!!.score}%")
            pieChartData.setCenterText1Color(context.resources.getColor(R.color.black_color))
            pieChartData.setCenterText1FontSize(15)

            pieChartData.setCenterText1Typeface(openSansFont)
            pieChartData.setSlicesSpacing(0)
            chart.pieChartData= pieChartData
            textView.text = "${getMonthShortName(matrixData.date?.toDate("yyyy-MM-dd")?.get(
                Calendar.MONTH))}-${matrixData.date?.toDate("yyyy-MM-dd")?.get(
                Calendar.YEAR).toSafeString()}"

        }

        /**
         * Takes the zero-based month from Calendar.MONTH, formats the full month name in the
         * default locale and keeps its first three characters. For example, 3 gives "April" and
         * then "Apr", and a null month gives "".
         */
        private fun getMonthShortName(monthNumber: Int?): String {
            // Assuming monthNumber is between 0 and 11 (January = 0, February = 1, ..., December = 11)
            return if (monthNumber != null){
                val calendar = Calendar.getInstance()
                // Day 1 is set before the month so that a current day such as 31 cannot roll a
                // short month forward; setting February on the 31st would otherwise land in March.
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                calendar.set(Calendar.MONTH, monthNumber)
                val sdf = SimpleDateFormat("MMMM")
                sdf.calendar = calendar
                val monthName: String = sdf.format(calendar.time)
                monthName.take(3)
            } else
                ""
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Returning the position makes each row its own view type, so a holder is only reused for
         * the same position.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }
    }

}
