/*
 * Shows a school's 5-star performance screen: each top-level rating category gets a donut chart
 * and a label, and the average of those categories sets a percentage and a star rating. Ratings
 * come from a "ratings" array already in the fragment's arguments or, if that is absent, from a
 * background fetch through the school repository. Fetched ratings are then stored in the
 * arguments. The detail buttons open per-category fragments that are handed this same arguments
 * bundle. databind looks views up in the inflated root, so it depends on onCreateView having run.
 */
package za.org.zalvatro.fragments.MyBusiness.View5StarPerformance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import lecho.lib.hellocharts.model.PieChartData
import lecho.lib.hellocharts.model.SliceValue
import lecho.lib.hellocharts.view.PieChartView
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.RatingMatrix

class ViewPerformanceFragment : Fragment(), View.OnClickListener {
    /**
     * Kept so databind can find the chart and label views by tag; it stays null until onCreateView
     * runs.
     */
    private var root: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.view_5star_performance_step1, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing arguments bundle or a missing "ratings" key gives null, which selects the
        // fetch instead of binding straight away.
        val ratings = arguments?.getParcelableArray("ratings")?.toList() as List<RatingMatrix>?

        when(ratings) {
            null -> fetch5StarRatings()
            else -> databind(ratings)
        }

        // The school name is upper-cased into the heading string.
        requireView()
                .findViewById<TextView>(R.id.tvSchoolName)
                .text = getString(R.string.grow_with_school_name, DataManager.schoolInstance.name!!.toUpperCase())

        requireView()
                .findViewById<Button>(R.id.btnDetails1)
                .setOnClickListener(this)

        requireView()
                .findViewById<Button>(R.id.btnDetails2)
                .setOnClickListener(this)

        requireView()
                .findViewById<Button>(R.id.btnDetails3)
                .setOnClickListener(this)

        requireView()
                .findViewById<Button>(R.id.btnDetails4)
                .setOnClickListener(this)

        requireView()
                .findViewById<Button>(R.id.btnDetails5)
                .setOnClickListener(this)

        requireView()
                .findViewById<Button>(R.id.btnBack)
                .setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.imgHome -> activity?.onBackPressed()
            R.id.btnBack -> activity?.onBackPressed()

            // Each detail button gives its category fragment this fragment's own arguments bundle,
            // including the ratings once they are stored.
            R.id.btnDetails1 -> {
                val fragment = QualityTeachingFragment()
                fragment.arguments = arguments
                HomeScreen.homeScreen?.loadPage(fragment, "Business")
            }

            R.id.btnDetails2 -> {
                val fragment = ChildDevelopmentFragment()
                fragment.arguments = arguments
                HomeScreen.homeScreen?.loadPage(fragment, "Business")
            }

            R.id.btnDetails3 -> {
                val fragment = BusinessSustainabilityFragment()
                fragment.arguments = arguments
                HomeScreen.homeScreen?.loadPage(fragment, "Business")
            }

            R.id.btnDetails4 -> {
                val fragment = ComplianceGrowStandardsFragment()
                fragment.arguments = arguments
                HomeScreen.homeScreen?.loadPage(fragment, "Business")
            }

            R.id.btnDetails5 -> {
                val fragment = LivingGrowValuesFragment()
                fragment.arguments = arguments
                HomeScreen.homeScreen?.loadPage(fragment, "Business")
            }
        }
    }

    private fun fetch5StarRatings() {
        val schoolId = DataManager.schoolInstance.id!!

        // The loader is shown on the calling thread and dismissed from the worker thread after the
        // repository call returns.
        val dialog = activity?.showloader()
        // Made now, while the state cannot be saved yet; the fetch only fills it in.
        if (arguments == null) arguments = Bundle()

        // The repository call runs off the main thread, while binding and argument updates are
        // posted back with runOnUiThread.
        thread {
            val dataFacade = DataFacade(activity)
            dataFacade.schoolRepository.get5StarRatings(schoolId) {
                val bundle = Bundle()
                // The callback's list is asserted non-null before it is packed as a parcelable
                // array under the same key that onViewCreated reads.
                bundle.putParcelableArray("ratings", it!!.toTypedArray())

                activity?.runOnUiThread {
                    // Writing into the existing bundle puts the ratings into the arguments already
                    // handed to any detail fragment and into the arguments kept for this fragment.
                    arguments?.putAll(bundle)
                    databind(it)
                }
            }
            dialog?.dismiss()
        }
    }

    internal fun databind(ratings: List<RatingMatrix>) {
        // Only entries without a parentNodeId are charted and averaged; child entries are ignored
        // here.
        val parents = ratings.filter { it.parentNodeId==null }
        parents.forEach {
            val typFace = activity?.let { activity -> ResourcesCompat.getFont(activity, R.font.open_sans) }

            // A fixed blank quarter, then the score spread over the remaining 75
            val values = ArrayList<SliceValue>()
            // For a score of 80 the slices are 25 white, 60 dark green and 15 light green, so
            // 0–100 maps onto the three-quarter arc.
            val sliceRemain = SliceValue((25).toFloat(), resources.getColor(R.color.white_color))
            val sliceSecond = SliceValue(((it.score).toFloat())*0.75F, resources.getColor(R.color.green_dark_dark))
            val sliceTotal = SliceValue(75.toFloat() - ((it.score).toFloat())*0.75F, resources.getColor(R.color.green_20))

            values.add(sliceRemain)
            values.add(sliceSecond)
            values.add(sliceTotal)

            val data = PieChartData(values)
            data.setHasCenterCircle(true)
            data.setHasLabels(false)
            data.setCenterText1("${it.score}%")
            data.setCenterText1Color(resources.getColor(R.color.black_color))
            data.setCenterText1FontSize(15)
            data.setCenterText1Typeface(typFace)
            data.setSlicesSpacing(0)

            // Views are matched by tags built from matrixId; an entry with no matching tag is
            // silently left unbound.
            val chart = root?.findViewWithTag<PieChartView>("chart_${it.matrixId}")
            val label = root?.findViewWithTag<TextView>("tv_label_${it.matrixId}")
            label?.apply { text = "${it.matrix}" }
            chart?.apply { pieChartData = data }
        }

        // With no parent entries the average is NaN, so it is taken as 0.
        val score = parents.map{ it.score.toFloat() }.average().takeIf { !it.isNaN() } ?: 0.0

        // The average is rounded to the nearest whole number for the percentage text, so 72.4
        // shows as 72.
        requireView()
                .findViewById<TextView>(R.id.tvPercentage)
                .text = getString(R.string.five_star_percent, score.roundToInt().toString())

        // Stars come from thresholds on the average: 85+ gives 5, 75+ gives 4, 60+ gives 3, 45+
        // gives 2 and 35+ gives 1. The 5-star check truncates first, so 85.9 becomes 85 and earns
        // 5, while 72 earns 3.
        val rating = if(score.toInt()>=85) "5" else if(score>=75) "4" else if(score>=60) "3" else if(score>=45) "2" else if(score>=35) "1" else "0"
        requireView()
                .findViewById<RatingBar>(R.id.ratingBar)
                .rating = rating.toFloat()
    }
}
