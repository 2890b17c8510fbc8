/*
 * Shows a rating screen built from the RatingMatrix array passed in the fragment arguments under
 * "ratings". The entry with matrixId 11 is drawn as a three-quarter gauge chart with its info
 * text. The entries whose parentNodeId is 11 are then grouped in pairs and handed to
 * TeacherScoreAdapter, which draws one gauge and a staff name per entry, two to a row. The
 * inflated layout is kept in root because databind finds its chart and label views by tag during
 * onViewCreated.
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

class ProgrammeImplementScoreFragment :Fragment(), View.OnClickListener {

    /**
     * Holds the inflated layout. databind searches it for the tagged chart and description views,
     * so it is null until onCreateView has run.
     */
    private var root: View? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.view_child_development_programme_implementation_5star_performance, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Called here rather than in onCreateView because databind also reads view, which only
        // returns the layout after onCreateView has returned.
        databind()

        val back = view.findViewById<Button>(R.id.btnBack)

        back.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.imgHome ->{
                activity?.onBackPressed()
            }
            R.id.btnBack ->{
                activity?.onBackPressed()
            }

        }
    }

    private fun databind(){

        // The arguments must hold a "ratings" parcelable array of RatingMatrix. If the arguments
        // or the array are missing, the cast of null to a non-null list throws.
        val ratings = arguments?.getParcelableArray("ratings")?.toMutableList() as MutableList<RatingMatrix>

        // If several entries have matrixId 11, each is drawn into the same tagged views and only
        // the last one stays visible.
        var list = ratings.filter {
            it.matrixId == 11
        }

        for (item in list){
            val font = activity?.let { ResourcesCompat.getFont(it, R.font.open_sans) }
            val values = ArrayList<SliceValue>()
            // The white 25 slice leaves a quarter of the ring as a gap, and the other two slices
            // split the remaining 75 by score, so the three always sum to 100. For example, a
            // score of 60 gives 25, 45 and 30.
            values.add(SliceValue(25f, resources.getColor(R.color.white_color)))
            values.add(SliceValue(item.score.toFloat() * 0.75f, resources.getColor(R.color.green_dark_dark)))
            values.add(SliceValue(75f - item.score.toFloat() * 0.75f, resources.getColor(R.color.green_20)))

            val data = PieChartData(values)
            data.setHasCenterCircle(true)
            data.setHasLabels(false)
            // The centre text is the score followed by a percent sign, in black Open Sans at size
            // 15.
            data.setCenterText1(item.score + "%")
            data.setCenterText1Color(resources.getColor(R.color.black_color))
            data.setCenterText1FontSize(15)
            data.setCenterText1Typeface(font)
            data.slicesSpacing = 0

            // Views are found by tag, for example "chart_11" and "tvDescription_11". If the layout
            // has no view with that tag, the safe calls skip the update.
            var chart = root?.findViewWithTag<PieChartView>("chart_${item.matrixId}")

            var tv_label = root?.findViewWithTag<TextView>("tvDescription_${item.matrixId}")

            tv_label?.text = item.info.toSafeString()

            chart?.pieChartData = data
        }

        // Pairs up the staff ratings under node 11, inserting each pair at index 0, so the list
        // ends up in reverse order. For example, five entries A to E become [E], [C, D], [A, B].
        // An odd count leaves one pair holding a single entry.
        var teacherList: MutableList<List<RatingMatrix>> = mutableListOf()

        //Create Sub List of 2
        for (i in 0 until ratings.filter {
                    it.parentNodeId == 11
                }.size step 2){
            teacherList.add(0,ratings.filter {
                it.parentNodeId == 11
            }.drop(i).take(2))
        }

        // Throws if the fragment has no activity; during onViewCreated it is attached.
        activity!!.let {
            val adapter = TeacherScoreAdapter(it, teacherList)
            view!!.findViewById<RecyclerView>(R.id.rvTeacherList).adapter = adapter
        }

        view!!.findViewById<RecyclerView>(R.id.rvTeacherList).isNestedScrollingEnabled = false

    }

    /**
     * Binds each pair of staff ratings to one row that holds two gauge charts: X for the first
     * entry and Y for the second.
     */
    class TeacherScoreAdapter(private val context: Context, private val dataList: List<List<RatingMatrix>>):RecyclerView.Adapter<RecyclerView.ViewHolder>(){

        private val layoutInflater: LayoutInflater = LayoutInflater.from(this.context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = layoutInflater.inflate(R.layout.teacher_score_list, parent, false)
            return ViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as ViewHolder

            val item = dataList[position]

            // A pair may hold only one entry, so a missing slot has its chart and name hidden
            // instead of drawn.
            var elementX = item.getOrNull(0)

            if (elementX != null) {
                drawChart(
                    elementX,
                    viewHolder.chartX,
                    viewHolder.textViewX
                )
            } else {
                viewHolder.chartX?.visibility = View.GONE
                viewHolder.textViewX?.visibility = View.GONE
            }

            var elementY = item.getOrNull(1)

            if (elementY != null) {
                drawChart(
                    elementY,
                    viewHolder.chartY,
                    viewHolder.textViewY
                )
            } else {
                viewHolder.chartY?.visibility = View.GONE
                viewHolder.textViewY?.visibility = View.GONE
            }
        }

        /**
         * Builds the same three-slice gauge as databind, with the score as centre text, and writes
         * the staff member's first and last name beside it.
         */
        private fun drawChart(item: RatingMatrix, chart: PieChartView, tvName: TextView){
            val font = ResourcesCompat.getFont(context, R.font.open_sans)
            val values = ArrayList<SliceValue>()
            values.add(SliceValue(25f, context.resources.getColor(R.color.white_color)))
            values.add(SliceValue(item.score.toFloat() * 0.75f, context.resources.getColor(R.color.green_dark_dark)))
            values.add(SliceValue(75f - item.score.toFloat() * 0.75f, context.resources.getColor(R.color.green_20)))

            val data = PieChartData(values)
            data.setHasCenterCircle(true)
            data.setHasLabels(false)
            data.setCenterText1(item.score + "%")
            data.setCenterText1Color(context.resources.getColor(R.color.black_color))
            data.setCenterText1FontSize(15)
            data.setCenterText1Typeface(font)
            data.slicesSpacing = 0

            chart.pieChartData = data

            // If schoolStaff or either name is null, the string concatenation writes "null" into
            // the text.
            tvName.text = item?.schoolStaff?.first_name + " " + item?.schoolStaff?.last_name

        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Each position is its own view type, so a holder is only reused for the same position.
         * Views hidden for a single-entry row therefore never carry over to a full row, and
         * nothing has to reset their visibility.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }

        /**
         * Finds the four views by tag, so teacher_score_list must tag them chart_x, chart_y,
         * textView_x and textView_y. drawChart takes them as non-null, so a missing tag fails when
         * an entry is drawn into it.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val chartX = itemView.findViewWithTag<PieChartView>("chart_x")
            val chartY = itemView.findViewWithTag<PieChartView>("chart_y")
            val textViewX = itemView.findViewWithTag<TextView>("textView_x")
            val textViewY = itemView.findViewWithTag<TextView>("textView_y")
        }

    }
}
