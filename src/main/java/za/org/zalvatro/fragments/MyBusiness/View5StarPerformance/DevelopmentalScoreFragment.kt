/*
 * Shows a developmental score screen: a donut chart and info text for the rating whose matrixId is
 * 12, plus a two-column grid of donut charts for the ratings whose parentNodeId is 12.
 * onCreateView inflates the layout into root. onViewCreated then calls databind, which reads the
 * "ratings" parcelable array from the arguments and fills the views. The nested adapter packs two
 * ratings per row and draws each one as a three-slice pie with the score as centre text.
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

import lecho.lib.hellocharts.model.PieChartData
import lecho.lib.hellocharts.model.SliceValue
import lecho.lib.hellocharts.view.PieChartView

import za.org.zalvatro.R
import za.org.zalvatro.data.models.RatingMatrix

class DevelopmentalScoreFragment : Fragment(), View.OnClickListener {


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        root = inflater.inflate(R.layout.view_child_developmental_score_5star_performance, container, false)
        return root
    }

    /**
     * Set in onCreateView and used by databind to find tagged views, so databind must run after
     * inflation.
     */
    private var root:View?= null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the "ratings" argument is missing, the cast in databind receives null and throws.
        databind()

        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Both ids close this screen through the activity's back handling.
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.imgHome -> activity?.onBackPressed()
            za.org.zalvatro.giraffe.R.id.btnBack -> activity?.onBackPressed()
        }
    }

    private fun databind(){
        val ratingsList = arguments?.getParcelableArray("ratings")?.toMutableList() as List<RatingMatrix>

        // Each matching rating fills the views tagged with its matrixId, here "chart_12" and
        // "tvInfo_12"; if several ratings match, the last one wins, and a missing tag is skipped
        // by the safe calls.
        ratingsList.filter { it.matrixId == 12 }.forEach {


            val font = activity?.let { it1 -> ResourcesCompat.getFont(it1, R.font.open_sans) }
            val cvD = ArrayList<SliceValue>()

            // A fixed 25 white slice is followed by the score scaled into the remaining 75, so the
            // slices always sum to 100; for score 60 the slices are 25, 45 and 30.
            cvD.add(SliceValue(25f, resources.getColor(R.color.white_color)))
            cvD.add(SliceValue(it.score.toFloat()*0.75f, resources.getColor(R.color.green_dark_dark)))
            cvD.add(SliceValue(75f - it.score.toFloat() *0.75f, resources.getColor(R.color.green_20)))


            val pieDataD = PieChartData(cvD).apply {
                setHasCenterCircle(true)
                setHasLabels(false)
                this.setCenterText1("${it.score}%")
                setCenterText1Color(resources.getColor(R.color.black_color))
                setCenterText1FontSize(15)
                setCenterText1Typeface(font)
                setSlicesSpacing(0)
            }

            root?.findViewWithTag<PieChartView>("chart_${it.matrixId}")?.apply {
                pieChartData = pieDataD
            }
            root?.findViewWithTag<TextView>("tvInfo_${it.matrixId}")?.apply {
                text = it.info
            }
        }

        // The child ratings of node 12 become the rows of the grid below.
        val targetList = ratingsList.filter { it.parentNodeId == 12

        }

        // Throws if the fragment is no longer attached to an activity.
        val adapter = DevelopmentAreaScoreAdapter(activity!!, targetList)
        requireView().findViewById<RecyclerView>(R.id.rvDevelopmentAreaList).adapter = adapter
        //allows me to put my RV in my ScrollView
        requireView().findViewById<RecyclerView>(R.id.rvDevelopmentAreaList).isNestedScrollingEnabled = false
    }

    /**
     * Shows a list of ratings two per row, with a chart and an area name for each rating.
     */
    class DevelopmentAreaScoreAdapter(
        private val context: Context,
        private val dataList: List<RatingMatrix>
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val layoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(R.layout.teacher_score_list, parent, false)
            return ViewHolder(view)

        }

        /**
         * For example, 5 ratings give 3 rows, and the last row fills only its X pair.
         */
        override fun getItemCount(): Int = (dataList.size + 1) / 2

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as ViewHolder

            // Bind data for chartX and textViewX
            val dataIndexX = position * 2
            // Row n shows items 2n and 2n+1. The item count is half the list size rounded up, so
            // a row whose first index is past the end, if any, hides every view.
            if (dataIndexX < dataList.size) {
                val dataX = dataList.get(dataIndexX)

                drawChart(dataX, viewHolder.chartX!!,viewHolder.textViewX!!)

                // Bind data for chartY and textViewY if available
                val dataIndexY = dataIndexX + 1
                // With an odd count, only the last row takes the else branch below.
                if (dataIndexY < dataList.size) {

                    val dataY = dataList.getOrNull(dataIndexY)
                    dataY?.let {
                        drawChart(it, viewHolder.chartY!!,viewHolder.textViewY!!)
                    }

                } else {
                    // If there is no data for chartY, hide the corresponding views
                    viewHolder.chartY?.visibility = View.GONE
                    viewHolder.textViewY?.visibility = View.GONE
                }
            } else {
                // If there is no data for chartX, hide the corresponding views
                viewHolder.chartX?.visibility = View.GONE
                viewHolder.textViewX?.visibility = View.GONE
                viewHolder.chartY?.visibility = View.GONE
                viewHolder.textViewY?.visibility = View.GONE
                viewHolder.textView_line?.visibility = View.GONE
            }
        }

        /**
         * Builds the same slice layout as databind, but labels the chart with the rating's
         * development area name instead of its info text.
         */
        private fun drawChart(item: RatingMatrix, chartView: PieChartView, textView: TextView) {

            // set the font
            val font = ResourcesCompat.getFont(context, R.font.open_sans)
            // create the data
            val cvD = ArrayList<SliceValue>()
            cvD.add(SliceValue(25f, context.resources.getColor(R.color.white_color)))
            cvD.add(SliceValue(item.score.toFloat() * 0.75f, context.resources.getColor(R.color.green_dark_dark)))
            cvD.add(SliceValue( 75f - item.score.toFloat() * 0.75f, context.resources.getColor(R.color.green_20)))

            // set properties to create the pie chart
            val pieData = PieChartData(cvD).apply {
                setHasCenterCircle(true)
                setHasLabels(false)
                //get value
                setCenterText1("${item.score}%")
                setCenterText1Color(context.resources.getColor(R.color.black_color))
                setCenterText1FontSize(15)
                setCenterText1Typeface(font)
                setSlicesSpacing(0)
            }

            //set the pieChart
            chartView?.apply {
                pieChartData = pieData
            }

            // When developmentArea or areaName is null, toString yields the text "null".
            textView.text = item.developmentArea?.areaName.toString()
        }

        /**
         * Uses the row position as the item id.
         */
        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * Giving each position its own view type stops holders from being reused across rows, so
         * views hidden with GONE for one row never show up in another row.
         */
        override fun getItemViewType(position: Int): Int = position

        /**
         * Finds the views by tag; a tag missing from the layout leaves its property null, and the
         * non-null assertions in onBindViewHolder would then throw.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val chartX: PieChartView? = itemView.findViewWithTag("chart_x")
            val chartY: PieChartView? = itemView.findViewWithTag("chart_y")
            val textViewX: TextView? = itemView.findViewWithTag("textView_x")
            val textViewY: TextView? = itemView.findViewWithTag("textView_y")
            val textView_line: View? = itemView.findViewWithTag("textView_line")

        }
    }
}
