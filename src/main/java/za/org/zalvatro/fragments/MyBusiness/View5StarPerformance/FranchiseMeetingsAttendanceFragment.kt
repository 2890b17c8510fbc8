/*
 * Shows franchise meeting attendance from the "ratings" array in the fragment arguments: one pie
 * chart for the matching rating, and a list of the meetings under it. Once the view exists,
 * databind builds chart data for records with parent 19 and matrix id 22. It then hands the
 * records whose parent is 22 to MeetingStatusAdapter for the RecyclerView. Charts are found by tag
 * in the root view saved in onCreateView, so the layout must carry a "chart_<matrixId>" tag for
 * each chart drawn.
 */
package za.org.zalvatro.fragments.MyBusiness.View5StarPerformance

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import lecho.lib.hellocharts.model.PieChartData
import lecho.lib.hellocharts.model.SliceValue
import lecho.lib.hellocharts.view.PieChartView

import za.org.zalvatro.R
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.models.RatingMatrix

class FranchiseMeetingsAttendanceFragment : Fragment(), View.OnClickListener {
    /**
     * Holds the inflated layout so that databind can look up tagged charts with findViewWithTag;
     * it is set in onCreateView.
     */
    private var root: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.view_5star_performance_step14, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // databind runs before the listener is set and calls requireView, which works from here on
        // because onCreateView has already returned the view.
        databind()
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnBack, za.org.zalvatro.giraffe.R.id.imgHome -> activity?.onBackPressed()
        }
    }

    private fun databind(){
        // Needs a "ratings" Parcelable array in the arguments; if it is absent, the null result
        // cannot be cast to a non-null List and this line throws.
        val ratings = arguments?.getParcelableArray("ratings")?.toMutableList() as List<RatingMatrix>


        // Both conditions must hold, so only records for matrix 22 under node 19 get a chart; if
        // none match, no chart is filled and the loop does nothing.
        val topMatrix = ratings.filter { rating -> rating.parentNodeId == 19 && rating.matrixId == 22  }
        for (matrix in topMatrix) {
            val font = activity?.let { ResourcesCompat.getFont(it, R.font.open_sans) }
            // 25% blank gap, the remaining 75% is split between the score and the rest
            val values: MutableList<SliceValue> = ArrayList()
            values.add(SliceValue(25f, resources.getColor(R.color.white_color)))
            // The score is treated as a percentage and scaled into the 75 left after the gap: a
            // score of 60 gives 45 here and 30 below, so the three slices total 100.
            val value1 = matrix.score.toFloat() * 0.75f
            values.add(SliceValue(value1, resources.getColor(R.color.green_dark_dark)))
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

            // If no view carries this tag, the lookup yields null and the safe call skips the
            // assignment without error.
            val chart: PieChartView? = (root?.findViewWithTag("chart_${matrix.matrixId}"))
            chart?.pieChartData = data

        }

        //Meetings list
        val meetings = ratings.filter { rating -> rating.parentNodeId == 22 }
        // The rows are the children of matrix 22, one per meeting; activity!! throws if the
        // fragment is not attached.
        val adapter = MeetingStatusAdapter(activity!!,meetings)
        requireView().findViewById<RecyclerView>(R.id.rvMeetingList).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rvMeetingList).isNestedScrollingEnabled = false
        // The legend row and divider are made visible only when there is at least one meeting;
        // with none, they keep whatever visibility the layout gives them.
        if(meetings.size > 0){
            val labels: LinearLayout = requireView().findViewById(R.id.mark_label)
            labels.visibility  = View.VISIBLE

            val line = requireView().findViewById<View>(R.id.line_2)
            line.visibility = View.VISIBLE
        }

    }

    /**
     * Binds each meeting record to a row that shows the date, the event and a colour bar for the
     * status, in the order the list is given.
     */
    class MeetingStatusAdapter(context: Context, items: List<RatingMatrix>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
        private val dataList = items
        private val context = context

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(layoutInflater.inflate(R.layout.franchisee_meeting_status, parent, false)!!)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as ViewHolder
            val item = dataList[position]

            // The raw date passes through toSafeString before Utils.formatAppDate formats it for
            // display.
            viewHolder.tvMeetingDate?.text = Utils.formatAppDate(item.date.toSafeString())
            viewHolder.tvMeetingEvent?.text = item.event
            // the status name doubles as the name of its colour resource
            val colorId = item.eventStatus?.let { context.resources.getIdentifier(it.toLowerCase(), "color", context.packageName) } ?: 0
            // getIdentifier returns 0 when no colour resource matches the lowercased status, so a
            // null or unknown status leaves the bar's background unchanged; a status of "Late"
            // would look up a colour named "late".
            if (colorId != 0) {
                viewHolder.vwMeetingStatus?.setBackgroundColor(context.resources.getColor(colorId))
            }
        }

        /**
         * The item id is simply the position.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Every position gets its own view type, so a holder is only reused for the same position.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }

        /**
         * Each view is looked up once per holder and may be null if the row layout lacks that id,
         * which is why binding uses safe calls.
         */
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvMeetingDate: TextView? = itemView.findViewById(R.id.tvMeetingDate)
                val tvMeetingEvent: TextView? = itemView.findViewById(R.id.tvMeetingEvent)
                val vwMeetingStatus: View? = itemView.findViewById(R.id.vwMeetingStatus)


        }
    }


}
