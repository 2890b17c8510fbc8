/*
 * Shows fees-collection scores as ring charts. The fragment reads a RatingMatrix array from its
 * arguments under "ratings" and keeps the entries with matrixId 15. For each one it fills a chart,
 * a label and a "For Mon-YYYY" caption, finding them in the inflated layout by tags built from the
 * matrix id. The root view stored in onCreateView must exist before databind runs from
 * onViewCreated. The nested adapter draws the same chart for up to three matrices per list row and
 * hides the slots a row lacks.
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
import java.util.Calendar
import lecho.lib.hellocharts.model.PieChartData
import lecho.lib.hellocharts.model.SliceValue
import lecho.lib.hellocharts.view.PieChartView
import za.org.zalvatro.R
import za.org.zalvatro.common.toDate
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.models.RatingMatrix

class FeesCollectionScoreFragment : Fragment(), View.OnClickListener {


    /**
     * Inflated layout that databind searches by tag; it stays null until onCreateView runs.
     */
    private var root: View? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.view_5star_performance_step9, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run after onCreateView has set root, or every tag lookup resolves to null and
        // nothing is drawn.
        databind()

        (view.findViewById(R.id.btnBack) as Button).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Only btnBack gets this listener in onViewCreated, so imgHome reaches this branch
            // only if something else registers it.
            za.org.zalvatro.giraffe.R.id.imgHome, za.org.zalvatro.giraffe.R.id.btnBack -> {
                activity?.onBackPressed()
            }

        }
    }

    private fun databind() {
        // The cast is unchecked, so the "ratings" array must hold RatingMatrix elements.
        @Suppress("UNCHECKED_CAST") val ratingMatrices = arguments?.getParcelableArray("ratings")?.toMutableList() as List<RatingMatrix>

        // Several entries with id 15 all share the same tags, so each overwrites the same views
        // and the last one is what shows.
        val matrix15 = ratingMatrices.filter { it.matrixId == 15 }

        matrix15.forEach { matrix ->
            val typeface = activity?.let { ResourcesCompat.getFont(it, R.font.open_sans) }

            // A quarter of the ring stays blank; the score fills the remaining three quarters
            val values: MutableList<SliceValue> = mutableListOf()

            // The slices sum to 100 for scores from 0 to 100: a score of 80 gives 25 white, 60
            // dark green and 15 light green.
            values.add(SliceValue(25f, resources.getColor(R.color.white_color)))
            values.add(SliceValue(0.75f * matrix.score.toFloat(), resources.getColor(R.color.green_dark_dark)))
            values.add(SliceValue(75f - (0.75f * matrix.score.toFloat()), resources.getColor(R.color.green_20)))


            val data = PieChartData(values)

            data.setHasCenterCircle(true)
            data.setHasLabels(false)


            // The centre shows the raw score, not the scaled 0.75 value used for the slice.
            data.centerText1 = "${matrix.score}%"

            data.centerText1Color = resources.getColor(R.color.black_color)
            data.centerText1FontSize = 15
            data.centerText1Typeface = typeface


            data.setSlicesSpacing(0)

            // With id 15 the tag is "chart_15"; a missing view makes the safe calls below skip the
            // assignment.
            val rootView = root?.findViewWithTag<PieChartView>("chart_${matrix.matrixId}")

            rootView?.pieChartData = data
            val tvLabel = root?.findViewWithTag<TextView>("tv_label_${matrix.matrixId}")
            tvLabel?.text = "${matrix.info}"

            val tvRating = root?.findViewWithTag<TextView>("tvInfo_${matrix.matrixId}")
            // Calendar.MONTH is zero-based, which is the form getMonthShortName expects, so
            // January is 0.
            val monthShortName = getMonthShortName(matrix.date?.toDate("yyyy-MM-dd")?.get(Calendar.MONTH))
            tvRating?.text = "For $monthShortName-${matrix.date?.toDate("yyyy-MM-dd")?.get(Calendar.YEAR).toSafeString()}"
        }

    }


    /**
     * Returns the first three letters of the full month name in the default locale. For example, 0
     * gives "January" and then "Jan". A null month returns "".
     */
    private fun getMonthShortName(monthNumber: Int?): String {
        val cal = Calendar.getInstance()
        monthNumber?.let {
            // Day 1 is set before the month so that a current day such as the 31st cannot roll a
            // shorter month forward into the next one.
            cal[Calendar.DAY_OF_MONTH] = 1
            cal[Calendar.MONTH] = it
            val month_date = SimpleDateFormat("MMMM")
            month_date.calendar = cal
            val monthName = month_date.format(cal.time)
            return monthName.take(3)
        }
        return ""
    }


     /**
      * Each item in dataList is one row holding up to three matrices, drawn in the x, y and z
      * slots in list order.
      */
     class MonthlyScoreAdapter(private val context: Context, private val dataList: List<List<RatingMatrix>>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val layoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(R.layout.monthly_score_list, parent, false)
            return ViewHolder(view)
        }


        override fun getItemCount(): Int = dataList.size




        /**
         * The slots are found by tag in monthly_score_list; a tag that is absent leaves its field
         * null.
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
         * Only indices 0 to 2 of a row are used, so any further matrices are ignored. A slot
         * without a matrix has its chart and text hidden.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as ViewHolder

            val data = dataList[position]

            val dataX: RatingMatrix? = data.getOrNull(0)
            if (dataX != null) {
                drawChart(dataX, viewHolder.chartX, viewHolder.textViewX)
            } else {
                viewHolder.chartX?.visibility = View.GONE
                viewHolder.textViewX?.visibility = View.GONE
            }
            val dataY: RatingMatrix? = data.getOrNull(1)
            if (dataY != null) {
                drawChart(dataY, viewHolder.chartY, viewHolder.textViewY)
            } else {
                viewHolder.chartY?.visibility = View.GONE
                viewHolder.textViewY?.visibility = View.GONE
            }
            val dataZ: RatingMatrix? = data.getOrNull(2)
            if (dataZ != null) {
                drawChart(dataZ, viewHolder.chartZ, viewHolder.textViewZ)
            } else {
                viewHolder.chartZ?.visibility = View.GONE
                viewHolder.textViewZ?.visibility = View.GONE
            }
        }

        /**
         * Builds the same three-slice ring as databind; a score of 40 gives 25 white, 30 dark
         * green and 45 light green.
         */
        private fun drawChart(matrix:RatingMatrix, chart : PieChartView,textView:TextView){
            val typeface = ResourcesCompat.getFont(context, R.font.open_sans)

            // A quarter of the ring stays blank; the score fills the remaining three quarters
            val values: MutableList<SliceValue> = mutableListOf()

            values.add(SliceValue(25f, context.resources.getColor(R.color.white_color)))
            values.add(SliceValue(0.75f * matrix.score.toFloat(), context.resources.getColor(R.color.green_dark_dark)))
            values.add(SliceValue(75f - (0.75f * matrix.score.toFloat()), context.resources.getColor(R.color.green_20)))

            val data = PieChartData(values)

            data.setHasCenterCircle(true)
            data.setHasLabels(false)

            data.centerText1 = "${matrix.score}%"

            data.centerText1Color = context.resources.getColor(R.color.black_color)
            data.centerText1FontSize = 15
            data.centerText1Typeface = typeface

            data.setSlicesSpacing(0)

            chart.pieChartData = data

            val monthShortName = getMonthShortName(matrix.date?.toDate("yyyy-MM-dd")?.get(Calendar.MONTH))
            // Unlike the fragment's caption, this one has no "For " prefix.
            textView.text = "$monthShortName-${matrix.date?.toDate("yyyy-MM-dd")?.get(Calendar.YEAR).toSafeString()}"
        }

        private fun getMonthShortName(monthNumber: Int?): String {
            val cal = Calendar.getInstance()
            monthNumber?.let {
                cal[Calendar.DAY_OF_MONTH] = 1
                cal[Calendar.MONTH] = it
                val month_date = SimpleDateFormat("MMMM")
                month_date.calendar = cal
                val monthName = month_date.format(cal.time)
                return monthName.take(3)
            }
            return ""
        }

        /**
         * The id is the position, so it changes if rows are inserted or removed.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Each position gets its own view type, so RecyclerView reuses a holder only at the
         * position that created it.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }
    }



}
