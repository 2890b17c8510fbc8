/*
 * Draws a gauge chart for every RatingMatrix with parentNodeId 1 taken from the "ratings"
 * argument, labelled with that entry's matrix text. Four detail buttons each open another fragment
 * through HomeScreen.homeScreen, handing on this fragment's own arguments so the next screen reads
 * the same ratings array. The layout is kept in root so databind can find the tagged views once
 * onViewCreated runs.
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

import lecho.lib.hellocharts.model.PieChartData
import lecho.lib.hellocharts.model.SliceValue
import lecho.lib.hellocharts.view.PieChartView

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.data.models.RatingMatrix

class QualityTeachingFragment : Fragment(), View.OnClickListener {

    /**
     * Set in onCreateView. databind looks up chart_<matrixId> and tv_label_<matrixId> inside it.
     */
    private var root: View? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.view_5star_performance_step2, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        databind()

        val back = view.findViewById<Button>(R.id.btnDetails1)
        val back2 = view.findViewById<Button>(R.id.btnDetails2)
        val back3 = view.findViewById<Button>(R.id.btnDetails3)
        val back4 = view.findViewById<Button>(R.id.btnDetails4)
        val btnBack = view.findViewById<Button>(R.id.btnBack)

        back.setOnClickListener(this)
        back2.setOnClickListener(this)
        back3.setOnClickListener(this)
        back4.setOnClickListener(this)
        btnBack.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.btnDetails1 ->{
                val fragment = TeacherChildRatioFragment()
                // The same Bundle is handed on, so the detail screen reads the same "ratings"
                // array this screen drew from.
                fragment.arguments = arguments
                // If HomeScreen.homeScreen is null, the safe call does nothing and the click has
                // no effect.
                HomeScreen.homeScreen?.loadPage(fragment, "Business")
            }
            R.id.btnDetails2 ->{
                val fragment = TeacherPrincipalScoreFragment()
                fragment.arguments = arguments
                HomeScreen.homeScreen?.loadPage(fragment, "Business")
            }
            R.id.btnDetails3 ->{
                val fragment = TeacherTrainingScoreFragment()
                fragment.arguments = arguments
                HomeScreen.homeScreen?.loadPage(fragment, "Business")
            }
            R.id.btnDetails4 ->{
                val fragment = TeacherCompetencyScoreFragment()
                fragment.arguments = arguments
                HomeScreen.homeScreen?.loadPage(fragment, "Business")
            }
            R.id.imgHome ->{
                activity?.onBackPressed()
            }
            R.id.btnBack ->{
                activity?.onBackPressed()
            }

        }
    }

    private fun databind(){
        // Throws if the arguments or the "ratings" array are missing, since null is cast to a
        // non-null list.
        val ratings = arguments?.getParcelableArray("ratings")?.toMutableList() as MutableList<RatingMatrix>

        // Every child of node 1 is drawn, each into the views tagged with its own matrixId.
        // Entries with no matching tag are skipped by the safe calls below.
        var list = ratings.filter {
            it.parentNodeId == 1
        }

        for (item in list){
            val font = activity?.let { ResourcesCompat.getFont(it, R.font.open_sans) }
            val values = ArrayList<SliceValue>()
            // This is the same gauge as on the programme screen: a fixed white 25 slice, then
            // score times 0.75, then the rest of 75. For example, a score of 40 gives 25, 30 and
            // 45.
            values.add(SliceValue(25f, resources.getColor(R.color.white_color)))
            values.add(SliceValue(item.score.toFloat() * 0.75f, resources.getColor(R.color.green_dark_dark)))
            values.add(SliceValue(75f - item.score.toFloat() * 0.75f, resources.getColor(R.color.green_20)))

            val data = PieChartData(values)
            data.setHasCenterCircle(true)
            data.setHasLabels(false)
            data.setCenterText1(item.score + "%")
            data.setCenterText1Color(resources.getColor(R.color.black_color))
            data.setCenterText1FontSize(15)
            data.setCenterText1Typeface(font)
            data.slicesSpacing = 0

            var chart = root?.findViewWithTag<PieChartView>("chart_${item.matrixId}")

            var tv_label = root?.findViewWithTag<TextView>("tv_label_${item.matrixId}")

            // The label shows the matrix field's string form, not the info text used on the
            // programme screen.
            tv_label?.text = item.matrix.toString()

            chart?.pieChartData = data
        }
    }
}
