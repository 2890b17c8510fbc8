/*
 * Builds a screen of pie charts from the RatingMatrix array passed in the "ratings" argument.
 * databind draws the entry with matrixId 17 into chart and text views found by tag in the fragment
 * layout. It then puts the entries whose parentNodeId is 17, grouped two per row, into a
 * RecyclerView served by TeacherScoreAdapter. Both the headline chart and every row chart use the
 * same three-slice recipe, so a change to the chart's look must be made in both places.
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
import java.text.SimpleDateFormat
import java.util.Calendar
import lecho.lib.hellocharts.model.PieChartData
import lecho.lib.hellocharts.model.SliceValue
import lecho.lib.hellocharts.view.PieChartView
import za.org.zalvatro.R
import za.org.zalvatro.common.toDate
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.models.RatingMatrix

class TeacherSalaryScoreFragment : Fragment(), View.OnClickListener {

    /**
     * Kept from onCreateView so databind can look up tagged views through it.
     */
    private var root: View? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.view_5star_performance_step11, container, false)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs once per view creation and needs the "ratings" argument to be set; if it is
        // missing, the null result fails the cast to List and throws.
        databind()

        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)

    }

    override fun onClick(v: View?) {
        // imgHome is handled here but gets no listener in this class, so only btnBack reaches this
        // branch from here.
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.imgHome, za.org.zalvatro.giraffe.R.id.btnBack -> activity?.onBackPressed()
        }
    }


    private fun databind() {
        val ratingMatrixList =
            arguments?.getParcelableArray("ratings")?.toMutableList() as List<RatingMatrix>

        // Only entries with matrixId 17 get a headline chart, and each one writes into views
        // tagged with its own id, such as "chart_17".
        val pieRatingMatrix = ratingMatrixList.filter { it.matrixId == 17 }

        pieRatingMatrix.forEach { matrix ->
            // Set font
            val typeFace: Typeface? = activity?.let { ResourcesCompat.getFont(it, R.font.open_sans) }
            // Set chart data
            val values = ArrayList<SliceValue>()

            // The three slices add up to 100, and the first 25 are white. The filled part is 0.75
            // times the score out of the other 75, so a score of 80 gives slices of 25, 60 and 15.
            values.add(SliceValue(25f, resources.getColor(R.color.white_color)))
            values.add(SliceValue(0.75F * matrix.score.toFloat(), resources.getColor(R.color.green_dark_dark)))
            values.add(SliceValue(75F - 0.75F * matrix.score.toFloat(), resources.getColor(R.color.green_20)))


            val pieChartData = PieChartData(values)
            pieChartData.setHasCenterCircle(true)
            pieChartData.setHasLabels(false)
            pieChartData.setCenterText1(matrix.score + "%")
            pieChartData.setCenterText1Color(resources.getColor(R.color.black_color))
            pieChartData.setCenterText1FontSize(15)
            pieChartData.setCenterText1Typeface(typeFace)
            pieChartData.setSlicesSpacing(0)

            root?.findViewWithTag<PieChartView>("chart_${matrix.matrixId}")?.pieChartData = pieChartData
            root?.findViewWithTag<TextView>("tvDescription_${matrix.matrixId}")?.text = matrix.matrix
            // Gives "For " plus a three-letter month, a dash and the year. A null or unparsable
            // date leaves the month empty and passes a null year to toSafeString.
            root?.findViewWithTag<TextView>("tvInfo_${matrix.matrixId}")?.text = "For ${getMonthShortName(matrix.date?.toDate("yyyy-MM-dd")?.get(Calendar.MONTH))}-${matrix.date?.toDate("yyyy-MM-dd")?.get(Calendar.YEAR).toSafeString()}"
        }


        val teacherList: MutableList<List<RatingMatrix>> = ArrayList()

        // These are the entries that sit under node 17, one per teacher chart.
        val unsortedTeacherList = ratingMatrixList.filter { it.parentNodeId == 17 }


        // Group teachers into rows of two, each new row inserted at the front
        var i = 0
        while (i < unsortedTeacherList.size) {
            // Each row is added at index 0, so the rows come out in reverse. With five teachers A
            // to E the rows are [E], [C, D], [A, B], so an odd one out always lands alone in the
            // first row.
            teacherList.add(0, unsortedTeacherList.drop(i).take(2))
            i += 2
        }

        val adapter = TeacherScoreAdapter(requireActivity(), teacherList)
        requireView().findViewById<RecyclerView>(R.id.rvTeacherList).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rvTeacherList).isNestedScrollingEnabled = false

    }

    /**
     * monthNumber is a zero-based Calendar.MONTH value, and null returns an empty string. The full
     * month name is formatted in the default locale and cut to three letters, so 2 gives "Mar" in
     * English.
     */
    private fun getMonthShortName(monthNumber: Int?): String {
        if (monthNumber != null) {
            val cal = Calendar.getInstance()
            // The day is set to 1 before the month, so that moving from day 31 to a shorter month
            // cannot roll the date into the following month.
            cal.set(Calendar.DAY_OF_MONTH, 1)
            cal.set(Calendar.MONTH, monthNumber)
            val month_date = SimpleDateFormat("MMMM")
            month_date.calendar = cal
            return month_date.format(cal.time).take(3)
        }
        return ""
    }


    /**
     * Each item is a list of one or two entries and fills the x and y halves of one row.
     */
    class TeacherScoreAdapter(
        private val context: Context,
        private val dataList: List<List<RatingMatrix>>
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

        /**
         * The views are found by tag, so teacher_score_list must carry these four tags. drawChart
         * dereferences them with !!, so a missing tag throws.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val chartX: PieChartView? = itemView.findViewWithTag("chart_x")
            val chartY: PieChartView? = itemView.findViewWithTag("chart_y")
            val textViewX: TextView? = itemView.findViewWithTag("textView_x")
            val textViewY: TextView? = itemView.findViewWithTag("textView_y")
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view: View = layoutInflater.inflate(R.layout.teacher_score_list, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as ViewHolder
            val item = dataList[position]

            // A row with a single entry hides the y half. Nothing here sets a half back to
            // VISIBLE.
            val dataA = item.getOrNull(0)
            if (dataA != null) {
                drawChart(dataA, viewHolder.chartX!!, viewHolder.textViewX!!)
            } else {
                viewHolder.chartX?.visibility = View.GONE
                viewHolder.textViewX?.visibility = View.GONE
            }

            val dataB = item.getOrNull(1)
            if (dataB != null) {
                drawChart(dataB, viewHolder.chartY!!, viewHolder.textViewY!!)
            } else {
                viewHolder.chartY?.visibility = View.GONE
                viewHolder.textViewY?.visibility = View.GONE
            }
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Because every position has its own view type, a holder is never reused at another
         * position. A half hidden with GONE therefore never shows up in a row that has two
         * entries.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }

        /**
         * Uses the same slice sums as the headline chart, so a score of 40 gives slices of 25, 30
         * and 45, with "40%" in the centre.
         */
        private fun drawChart(data: RatingMatrix, chart: PieChartView, textView: TextView) {
            // Set font
            val typeFace: Typeface? = ResourcesCompat.getFont(context, R.font.open_sans)
            // Set chart data
            val values = ArrayList<SliceValue>()

            values.add(SliceValue(25f, context.resources.getColor(R.color.white_color)))
            values.add(
                SliceValue(
                    0.75F * data.score.toFloat(),
                    context.resources.getColor(R.color.green_dark_dark)
                )
            )
            values.add(
                SliceValue(
                    75F - 0.75F * data.score.toFloat(),
                    context.resources.getColor(R.color.green_20)
                )
            )


            val pieChartData = PieChartData(values)
            pieChartData.setHasCenterCircle(true)
            pieChartData.setHasLabels(false)
            pieChartData.setCenterText1(data.score + "%")
            pieChartData.setCenterText1Color(context.resources.getColor(R.color.black_color))
            pieChartData.setCenterText1FontSize(15)
            pieChartData.setCenterText1Typeface(typeFace)
            pieChartData.setSlicesSpacing(0)

            chart.pieChartData = pieChartData
            // Shows the staff member's first and last name under the chart.
            textView.text = "${data.schoolStaff?.first_name} ${data.schoolStaff?.last_name}"

        }

    }
}
