/*
 * Shows the entry with matrixId 18 from the "ratings" argument as a donut gauge with its
 * description and month-year label. Below it, the newest three entries whose parentNodeId is 18
 * appear as smaller gauges in a RecyclerView. databind draws the main gauge through tag lookups in
 * root, which onCreateView must have set, and wraps those child entries as the single row given to
 * MonthlyScoreAdapter. The adapter draws each entry of that row into its x, y or z slot with the
 * same three-slice gauge and hides slots that have no entry.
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

class PrincipalSalaryScoreFragment : Fragment(), View.OnClickListener {
    private var root: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.view_5star_performance_step12, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        databind()
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.imgHome, za.org.zalvatro.giraffe.R.id.btnBack -> activity?.onBackPressed()
        }
    }

    private fun databind() {
        // The full list is kept because both the matrixId 18 gauge and the parentNodeId 18 history
        // are drawn from it.
        val ratingMatrices = (arguments?.getParcelableArray("ratings")?.toMutableList() as List<RatingMatrix>)

        val data = ratingMatrices.filter { it.matrixId == 18 }

        for (ratingMatrix in data) {
            val typeface = activity?.resources?.let { ResourcesCompat.getFont(requireActivity(), R.font.open_sans) }

            // Gauge: a blank quarter, then the score and its remainder spread over the other three quarters
            val values = mutableListOf<SliceValue>()
            // The slices always total 100, with the score scaled onto three quarters of the ring.
            // A score of 100 gives a filled slice of 75 and an empty remainder, while a score of 0
            // leaves the ring's three quarters all in the lighter colour.
            values.add(SliceValue(25f, resources.getColor(R.color.white_color)))
            values.add(SliceValue(ratingMatrix.score.toFloat() * 0.75f, resources.getColor(R.color.green_dark_dark)))
            values.add(SliceValue((75f - ratingMatrix.score.toFloat() * 0.75f), resources.getColor(R.color.green_20)))

            val data = PieChartData(values)
            data.setHasCenterCircle(true)
            data.setHasLabels(false)
            data.setCenterText1(ratingMatrix.score + "%")
            data.setCenterText1Color(resources.getColor(R.color.black_color))
            data.setCenterText1FontSize(15)
            data.setCenterText1Typeface(typeface)
            data.setSlicesSpacing(0)

            root?.findViewWithTag<PieChartView>("chart_" + ratingMatrix.matrixId)?.pieChartData = data
            // Unlike the other gauges, the info text goes to a "tvDescription_" tag and is
            // assigned without conversion.
            root?.findViewWithTag<TextView>("tvDescription_" + ratingMatrix.matrixId)?.text = ratingMatrix.info
            root?.findViewWithTag<TextView>("tvInfo_" + ratingMatrix.matrixId)?.text = "For " +
                    getMonthShortName(ratingMatrix.date?.toDate("yyyy-MM-dd")?.get(Calendar.MONTH)) + "-" +
                    ratingMatrix.date?.toDate("yyyy-MM-dd")?.get(Calendar.YEAR).toSafeString()
        }

        // Latest three monthly entries under this matrix, oldest first
        val finalData = ArrayList<List<RatingMatrix>>()
        // Entries are sorted ascending by date and takeLast(3) keeps the newest three, so with
        // five entries only the last three by date remain; an entry with a null date sorts first.
        // The result becomes the one and only row of finalData.
        finalData.add(0, ratingMatrices.filter { it.parentNodeId == 18 }.sortedBy { it.date }.takeLast(3))

        // With no child entries the adapter is never set, so the list shows nothing.
        if (finalData[0].isNotEmpty()) {
            val adapter = MonthlyScoreAdapter(activity!!, finalData)
            // Nested scrolling is turned off so the list does not run a nested scroll of its own.
            requireView().findViewById<RecyclerView>(R.id.rvMonthlyList).adapter = adapter
            requireView().findViewById<RecyclerView>(R.id.rvMonthlyList).isNestedScrollingEnabled = false
        }
    }

    /**
     * Same conversion as in the adapter: a zero-based month such as 11 gives "Dec", and null gives
     * "".
     */
    private fun getMonthShortName(month: Int?): String {
        return if (month != null) {
            val calendar = Calendar.getInstance()
            // Day 1 first, so the current day number cannot roll the chosen month into the next
            // one.
            calendar.set(Calendar.DAY_OF_MONTH, 1)
            calendar.set(Calendar.MONTH, month)
            val dateFormat = SimpleDateFormat("MMMM")
            dateFormat.calendar = calendar
            val shortMonth = dateFormat.format(calendar.time)
            shortMonth.take(3)
        } else ""
    }

    /**
     * Each element of dataList is one row, and a row's entries fill up to three gauge slots in
     * order. The single list built in databind therefore gives one row with at most three gauges.
     */
    class MonthlyScoreAdapter(private val context: Context, private val dataList: List<List<RatingMatrix>>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val layoutInflater = LayoutInflater.from(context)

        /**
         * Slot views are looked up by tag once, when the holder is created; a missing tag leaves
         * that field null.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val chartX = itemView.findViewWithTag<PieChartView>("chart_x")
            val chartY = itemView.findViewWithTag<PieChartView>("chart_y")
            val chartZ = itemView.findViewWithTag<PieChartView>("chart_z")

            val textViewX = itemView.findViewWithTag<TextView>("textView_x")
            val textViewY = itemView.findViewWithTag<TextView>("textView_y")
            val textViewZ = itemView.findViewWithTag<TextView>("textView_z")
        }

        /**
         * With the position used as the view type, no two positions share a type, so a holder
         * bound for one row is never reused at another.
         */
        override fun getItemViewType(position: Int): Int {
            // Return the type of view for the given position
            return position
        }

        override fun getItemId(position: Int): Long {
            // Return the ID for the given position
            return position.toLong()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // Inflate the view and create a ViewHolder
            val view = layoutInflater.inflate(R.layout.monthly_score_list, parent, false)
            return ViewHolder(view)
        }

        /**
         * One row per inner list.
         */
        override fun getItemCount(): Int {
            return dataList.size
        }

        /**
         * Entry 0 goes to slot x, entry 1 to y and entry 2 to z; a row with only two entries
         * leaves slot z hidden.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as ViewHolder
            val currentData = dataList[position]

            currentData.getOrNull(0)?.let { drawChart(it, viewHolder.chartX,  viewHolder.textViewX) } ?: run {
                viewHolder.chartY?.visibility = View.GONE
                viewHolder.textViewY?.visibility = View.GONE
            }

            currentData.getOrNull(1)?.let { drawChart(it, viewHolder.chartY, viewHolder.textViewY)} ?: run {
                viewHolder.chartY?.visibility = View.GONE
                viewHolder.textViewY?.visibility = View.GONE
            }

            currentData.getOrNull(2)?.let { drawChart(it, viewHolder.chartZ, viewHolder.textViewZ)} ?: run {
                viewHolder.chartZ?.visibility = View.GONE
                viewHolder.textViewZ?.visibility = View.GONE
            }
        }

        /**
         * Draws one entry as the same 100-total gauge as the main chart: a score of 80 gives
         * slices of 25, 60 and 15. The label is the month-year of the entry's date, without the
         * "For " prefix.
         */
        private fun drawChart(data: RatingMatrix, chart: PieChartView, textView: TextView){
            val typeface = ResourcesCompat.getFont(context, R.font.open_sans)
            val values = mutableListOf<SliceValue>()
            values.add(SliceValue(25f, context.resources.getColor(R.color.white_color)))
            values.add(SliceValue(data.score.toFloat() * 0.75f, context.resources.getColor(R.color.green_dark_dark)))
            values.add(SliceValue((75f - data.score.toFloat() * 0.75f), context.resources.getColor(R.color.green_20)))

            val chartLabelID = PieChartData(values)
            chartLabelID.setHasCenterCircle(true)
            chartLabelID.setHasLabels(false)
            chartLabelID.setCenterText1(data.score + "%")
            chartLabelID.setCenterText1Color(context.resources.getColor(R.color.black_color))
            chartLabelID.setCenterText1FontSize(15)
            chartLabelID.setCenterText1Typeface(typeface)
            chartLabelID.setSlicesSpacing(0)

            chart.pieChartData = chartLabelID
            textView.text = getMonthShortName(data.date?.toDate("yyyy-MM-dd")?.get(Calendar.MONTH)) + "-" +
                    data.date?.toDate("yyyy-MM-dd")?.get(Calendar.YEAR).toSafeString()

        }

        /**
         * MonthlyScoreAdapter is a nested class rather than an inner one, so it holds no fragment
         * instance on which to call the fragment's helper. This copy applies the same rules,
         * including setting day 1 before the month.
         */
        private fun getMonthShortName(month: Int?): String {
            return if (month != null) {
                val calendar = Calendar.getInstance()
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                calendar.set(Calendar.MONTH, month)
                val dateFormat = SimpleDateFormat("MMMM")
                dateFormat.calendar = calendar
                val shortMonth = dateFormat.format(calendar.time)
                shortMonth.take(3)
            } else ""
        }
    }

}
