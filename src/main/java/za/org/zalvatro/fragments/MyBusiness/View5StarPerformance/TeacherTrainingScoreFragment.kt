/*
 * Shows a 5-star performance step as pie charts: one for the rating whose matrixId is 4, and a
 * list for the ratings whose parentNodeId is 4, two per row. onCreateView inflates the layout and
 * keeps it in root, then onViewCreated calls databind. databind reads the "ratings" argument,
 * fills the tagged top chart and label, pairs the child ratings and hands the pairs to
 * TeacherScoreAdapter. Every chart is a ring whose first quarter is a fixed white slice and whose
 * other three quarters split between the score and what is left of it.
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
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.models.RatingMatrix

class TeacherTrainingScoreFragment : Fragment(), View.OnClickListener {
    /**
     * Set in onCreateView and read in databind to find views by tag, so it must be inflated before
     * databind runs.
     */
    private var root: View? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for the fragment
        root = inflater.inflate(R.layout.view_5star_performance_step5, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        databind()

        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Only btnBack is given this listener in the shown code. The ids come from the
        // za.org.zalvatro.giraffe R class, not the R imported above.
        if (v?.id == za.org.zalvatro.giraffe.R.id.imgHome || v?.id == za.org.zalvatro.giraffe.R.id.btnBack) {
            activity?.onBackPressed()
        }
    }

    private fun databind() {
        // Every filter below works on this one list taken from the "ratings" argument.
        val temp = this.arguments?.getParcelableArray("ratings")?.toMutableList() as List<RatingMatrix>
        val topScore = temp.filter { r -> r.matrixId == 4 }
        val tfOpenSans = activity?.let { ResourcesCompat.getFont(it, R.font.open_sans) }
        for (t in topScore) {
            val values: MutableList<SliceValue> = ArrayList()
            // Slices add up to 100. For a score of 60 they are 25 white, 45 dark and 30 light. A
            // score outside 0 to 100 gives a negative slice.
            values.add(SliceValue(25f, resources.getColor(R.color.white_color)))
            values.add(SliceValue(t.score.toFloat() * 0.75f, resources.getColor(R.color.green_dark_dark)))
            values.add(SliceValue(75f - (t.score.toFloat() * 0.75f), resources.getColor(R.color.green_20)))
            val data: PieChartData = PieChartData(values)
            data.setHasCenterCircle(true)
            data.setHasLabels(false)
            data.setCenterText1("${t.score}%")
            data.setCenterText1Color(resources.getColor(R.color.black_color))
            data.setCenterText1FontSize(15)
            data.setCenterText1Typeface(tfOpenSans)
            data.setSlicesSpacing(0)
            // The tag is built from matrixId, so here it is "chart_4". If no view has that tag,
            // the safe call skips the assignment.
            val pieChartView = root?.findViewWithTag<PieChartView>("chart_${t.matrixId}")
            pieChartView?.pieChartData = data

            val label = root?.findViewWithTag<TextView>("tv_label_${t.matrixId}")
            // Falls back to matrixDescription when info is empty.
            label?.text = if (t.info.toSafeString().isEmpty()) t.matrixDescription else  t.info.toSafeString()
        }

        // Group the child scores in pairs, one pair per list row
        var temps = mutableListOf<List<RatingMatrix>>()
        val firstScores = temp.filter { r -> r.parentNodeId == 4 }
        // i steps by two over the child count. With 5 children, i is 0, 2 and 4, which gives
        // [0,1], [2,3] and [4]. Inserting at index 0 reverses the row order to [4], [2,3], [0,1],
        // and the single leftover lands in the first row.
        for (i in 0..firstScores.size-1 step 2){
            val lsTemp = temp.filter { r -> r.parentNodeId == 4 }.drop(i).take(2)
            temps.add(0,lsTemp)
        }

        val teacherScoreAdapter = TeacherScoreAdapter(activity!!, temps)
        requireView().findViewById<RecyclerView>(R.id.rvTeacherList).adapter = teacherScoreAdapter
        requireView().findViewById<RecyclerView>(R.id.rvTeacherList).isNestedScrollingEnabled = false
    }

    class TeacherScoreAdapter(private val context: Context, private val dataList: List<List<RatingMatrix>>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = layoutInflater.inflate(R.layout.teacher_score_list, parent, false)
            return ViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because onCreateViewHolder only returns this ViewHolder.
            val viewHolder = holder as ViewHolder

            // First score of the pair
            val xData = dataList[position].getOrNull(0)
            // The !! below requires the tagged views to exist whenever data is present.
            if (xData != null) {
                drawChart(xData, viewHolder.chartX!!, viewHolder.textViewX!!)
            } else {
                // Hides the slot when the pair has no first element.
                viewHolder.chartX?.visibility = View.GONE
                viewHolder.textViewX?.visibility = View.GONE
            }

            // Second score of the pair, hidden when missing
            val yData = dataList[position].getOrNull(1)
            if (yData != null) {
                drawChart(yData, viewHolder.chartY!!, viewHolder.textViewY!!)
            } else {
                viewHolder.chartY?.visibility = View.GONE
                viewHolder.textViewY?.visibility = View.GONE
            }
        }

        /**
         * Builds the same ring as databind, but labels it with the staff member's first and last
         * name instead of info.
         */
        private fun drawChart(data: RatingMatrix, chart: PieChartView, textView: TextView) {
            val tfOpenSans = ResourcesCompat.getFont(context, R.font.open_sans)
            val values: MutableList<SliceValue> = ArrayList()
            values.add(SliceValue(25f, context.resources.getColor(R.color.white_color)))
            values.add(SliceValue(data.score.toFloat() * 0.75f, context.resources.getColor(R.color.green_dark_dark)))
            values.add(SliceValue(75f - (data.score.toFloat() * 0.75f), context.resources.getColor(R.color.green_20)))
            val d: PieChartData = PieChartData(values)
            d.setHasCenterCircle(true)
            d.setHasLabels(false)
            d.setCenterText1("${data.score}%")
            d.setCenterText1Color(context.resources.getColor(R.color.black_color))
            d.setCenterText1FontSize(15)
            d.setCenterText1Typeface(tfOpenSans)
            d.setSlicesSpacing(0)
            chart.pieChartData = d

            textView.text = "${data.schoolStaff?.first_name} ${data.schoolStaff?.last_name}"
        }

        /**
         * Views are looked up by tag in teacher_score_list. They are nullable, so a missing tag
         * only surfaces at the !! in onBindViewHolder.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val chartX: PieChartView? = itemView.findViewWithTag("chart_x")
            val chartY: PieChartView? = itemView.findViewWithTag("chart_y")
            val textViewX: TextView? = itemView.findViewWithTag("textView_x")
            val textViewY: TextView? = itemView.findViewWithTag("textView_y")
        }

        /**
         * Returning the position gives each row its own view type. A holder is then only reused
         * for the same position, so a slot hidden with GONE never carries over to a different
         * pair.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }

        /**
         * The id is just the row's position.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
    }


}
