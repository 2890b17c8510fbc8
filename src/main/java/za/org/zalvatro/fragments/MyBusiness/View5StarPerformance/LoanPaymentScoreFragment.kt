/*
 * Shows the rating-matrix entry with matrixId 16 from the "ratings" argument as a donut gauge,
 * with its score, info text and month-year label, and returns to the previous screen when the back
 * control is tapped. onCreateView inflates the layout and keeps it in root. onViewCreated then
 * calls databind, which finds its target views inside root by string tags built from the matrix
 * id, so binding relies on root having been set first.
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

import java.text.SimpleDateFormat
import java.util.Calendar

import lecho.lib.hellocharts.model.PieChartData
import lecho.lib.hellocharts.model.SliceValue
import lecho.lib.hellocharts.view.PieChartView

import za.org.zalvatro.R
import za.org.zalvatro.common.toDate
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.models.RatingMatrix

class LoanPaymentScoreFragment : Fragment(), View.OnClickListener {

    private var root: View? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        root = inflater.inflate(R.layout.view_5star_performance_step10, container, false)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        databind()

        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
    }

    override fun onClick(v: View?) {

        // Either id goes back through the host activity; a null view or any other id does nothing.
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.imgHome, za.org.zalvatro.giraffe.R.id.btnBack -> {

                activity?.onBackPressed()
            }
        }
    }

    private fun databind() {

        // Reads the parcelable "ratings" array from the arguments and keeps only entries whose
        // matrixId is 16; with no match the loop never runs and the layout keeps its defaults.
        val data = (arguments?.getParcelableArray("ratings")?.toMutableList() as List<RatingMatrix>)
            .filter { it.matrixId == 16 }

        data.forEach { ratingMatrix ->

            val typeface = activity?.resources?.let {
                ResourcesCompat.getFont(
                    requireActivity(), R.font.open_sans
                )
            }

            // Gauge: a blank quarter, then the score and its remainder spread over the other three quarters
            val values = mutableListOf<SliceValue>()
            // Slices are drawn in proportion to their total, which is always 25 + 0.75s + (75 −
            // 0.75s) = 100. For a score of 60 the filled slice is 45 and the rest is 30, so the
            // score spans only three quarters of the ring.
            values.add(SliceValue(25f, resources.getColor(R.color.white_color)))
            values.add(SliceValue(ratingMatrix.score.toFloat() * 0.75f, resources.getColor(R.color.green_dark_dark)))
            values.add(SliceValue((75f - ratingMatrix.score.toFloat() * 0.75f), resources.getColor(R.color.green_20)))
            val data = PieChartData(values)
            data.setHasCenterCircle(true)
            data.setHasLabels(false)
            data.setCenterText1(ratingMatrix!!.score+"%")
            data.setCenterText1Color(resources.getColor(R.color.black_color))
            data.setCenterText1FontSize(15)
            data.setCenterText1Typeface(typeface)
            data.setSlicesSpacing(0);
            // Views are found by tag, for example "chart_16"; if the layout has no view with that
            // tag, the safe call skips the assignment.
            root?.findViewWithTag<PieChartView>("chart_"+ratingMatrix?.matrixId)?.pieChartData = data
            root?.findViewWithTag<TextView>("tv_label_"+ratingMatrix?.matrixId)?.text = ratingMatrix.info.toSafeString()
            // The date is parsed as yyyy-MM-dd twice, once for the month and once for the year. A
            // date in March gives "For Mar-" followed by the year, and a null date leaves the
            // month part empty.
            root?.findViewWithTag<TextView>("tvInfo_"+ratingMatrix?.matrixId)?.text = "For "+getMonthShortName(ratingMatrix.date?.toDate("yyyy-MM-dd")?.get(Calendar.MONTH))+"-"+ratingMatrix.date?.toDate("yyyy-MM-dd")?.get(Calendar.YEAR).toSafeString()

        }
    }

    /**
     * Turns a zero-based Calendar.MONTH value into the first three letters of the full month name
     * in the default locale, so 0 gives "Jan"; null gives an empty string.
     */
    private fun getMonthShortName(month:Int?): String {
        return if(month!=null) {
            val calendar = Calendar.getInstance()
            // The day is set to 1 before the month so today's day number cannot overflow the
            // target month; on the 31st, setting February would otherwise roll over into March.
            calendar.set(Calendar.DAY_OF_MONTH, 1)
            calendar.set(Calendar.MONTH, month)
            val dateFormat = SimpleDateFormat("MMMM")
            dateFormat.calendar = calendar
            val shortMonth = dateFormat.format(calendar.time)
            return shortMonth.take(3)
        } else ""
    }
}
