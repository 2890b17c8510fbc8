/*
 * Shows one month's learner enrolment summary, taken from a parcelable passed in the fragment
 * arguments, together with the school capacity held by DataManager. onViewCreated reads the
 * arguments into dataset and fills the count views. It works out the non-standard fee payers by
 * subtraction and colours the enrolment figure by how it compares with capacity, then calls
 * databind. databind reads the same dataset field, so it must run after the arguments are read,
 * and it lists the non-standard fee groups in a RecyclerView sorted by age group. The back button
 * hands control to the hosting activity's back handling.
 */
package za.org.zalvatro.fragments.MyBusiness.ViewMonthlyPerformance

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.R
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.NonStandarFeePayingLearner
import za.org.zalvatro.data.models.SchoolStandarNonStanderLearner
import za.org.zalvatro.holders.AgeGroupWiseStandarStandarFeeListHolder

class EnrolledLearnersFragment : Fragment(), View.OnClickListener {
    /**
     * Filled from the arguments in onViewCreated and read again by databind; it stays null when
     * the "LearnerCountSummary" argument is absent.
     */
    var dataset: SchoolStandarNonStanderLearner? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(
            R.layout.fragment_view_performance_enrolled_learner, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val btnBack: Button = requireView().findViewById(R.id.btnBack)
        btnBack.setOnClickListener(this@EnrolledLearnersFragment)
        dataset = arguments?.getParcelable<SchoolStandarNonStanderLearner>("LearnerCountSummary")
        val actual_learner_count: Int? = dataset?.actual_learner_count
        val tv_Actual_Enrolled_Learner: TextView = requireView().findViewById(R.id.tv_Actual_Enrolled_Learner)
        // A null count still converts to a string, so the view shows the text null rather than a
        // number when no summary was passed.
        tv_Actual_Enrolled_Learner.text = actual_learner_count.toString()
        val tv_Capacity_Enrolled_Learner: TextView = requireView().findViewById(R.id.tv_Capacity_Enrolled_Learner)
        tv_Capacity_Enrolled_Learner.text = DataManager.schoolInstance?.capacity.toString()
        val tv_Learner_Standar_Paying_fees: TextView = requireView().findViewById(R.id.tv_Learner_Standar_Paying_fees)
        tv_Learner_Standar_Paying_fees.text = dataset?.standard_fee_paying.toString()
        val eerolled: Int = actual_learner_count ?: 0
        val feepaying: Int = dataset?.standard_fee_paying ?: 0
        val nonpaying: Int = dataset?.non_fee_paying_learner_count ?: 0
        // The remainder counts learners who are neither standard fee payers nor non-payers, e.g.
        // 50 enrolled, 30 standard and 5 non-paying give 15. Missing values count as 0, and the
        // result goes negative if the two parts add up to more than the enrolled total.
        val feenonpaying: Int = eerolled - (feepaying + nonpaying)
        val tv_Learner_NonStansder_Paying_fees: TextView =
            requireView().findViewById(R.id.tv_Learner_NonStansder_Paying_fees)
        tv_Learner_NonStansder_Paying_fees.text = feenonpaying.toString()
        val tv_Learner_Non_Paying_fees: TextView = requireView().findViewById(R.id.tv_Learner_Non_Paying_fees)
        tv_Learner_Non_Paying_fees.text = dataset?.non_fee_paying_learner_count.toString()
        val Actual_Enrolled_Learner: Float = actual_learner_count?.toFloat() ?: 0f
        val Capacity: Float = DataManager.schoolInstance?.capacity?.toFloat() ?: 0f
        val DevideByZeroFoundPercentage = 100
        // Float division gives occupancy as a percentage of capacity, e.g. 95 learners in 100
        // places gives 95. A capacity of 0 gives Infinity when there are learners, which the red
        // branch catches, or NaN when there are none, which fails both comparisons and falls
        // through to the else branch.
        var percent: Float = Actual_Enrolled_Learner / Capacity * DevideByZeroFoundPercentage
        // Enrolment turns red when it is below 100 percent or above 110 percent of capacity; only
        // values from 100 to 110 inclusive reach the green branch.
        if (percent > 110 || percent<DevideByZeroFoundPercentage ) {

            val tv_Actual_Enrolled_Learner_text: TextView = requireView().findViewById(R.id.tv_Actual_Enrolled_Learner_text)
            tv_Actual_Enrolled_Learner_text.setTextColor(Color.parseColor("#ff0000"))
            val tv_Actual_Enrolled_Learner: TextView = requireView().findViewById(R.id.tv_Actual_Enrolled_Learner)
            tv_Actual_Enrolled_Learner.setTextColor(Color.parseColor("#ff0000"))
        } else {
            // Catches the 0-of-0 case, whose NaN percentage passed the check above, and marks it
            // red as well.
            if (DataManager.schoolInstance?.capacity ==0) {
                val tv_Actual_Enrolled_Learner_text: TextView =
                    requireView().findViewById(R.id.tv_Actual_Enrolled_Learner_text)
                tv_Actual_Enrolled_Learner_text.setTextColor(Color.parseColor("#ff0000"))
                val tv_Actual_Enrolled_Learner: TextView =
                    requireView().findViewById(R.id.tv_Actual_Enrolled_Learner)
                tv_Actual_Enrolled_Learner.setTextColor(Color.parseColor("#ff0000"))
            }else{
                val tv_Actual_Enrolled_Learner_text: TextView =
                    requireView().findViewById(R.id.tv_Actual_Enrolled_Learner_text)
                // activity!! throws if the fragment is no longer attached when this runs.
                tv_Actual_Enrolled_Learner_text.setTextColor(
                    ContextCompat.getColor(
                        activity!!, R.color.green_dark
                    )
                )
                val tv_Actual_Enrolled_Learner: TextView =
                    requireView().findViewById(R.id.tv_Actual_Enrolled_Learner)
                tv_Actual_Enrolled_Learner.setTextColor(
                    ContextCompat.getColor(
                        activity!!, R.color.green_dark
                    )
                )
            }
        }
        val tv_title_month: TextView = requireView().findViewById(R.id.tv_title_month)
        // The caller passes the month label as a ready-formatted string under "targetMonthYear".
        tv_title_month.text = this?.arguments?.getString("targetMonthYear")
        // Runs last because it relies on dataset having been set above.
        databind()
    }

    override fun onClick(v: View?) {
        // Only the back button id is handled; a click from any other view does nothing.
        when (v?.id) {
            za.org.zalvatro.giraffe.R.id.btnBack -> activity?.onBackPressed()
        }
    }
    /**
     * Falls back to an empty list when the summary or its learner list is null, so the
     * RecyclerView shows no rows.
     */
    private fun databind() {
        var sorteedList: List<NonStandarFeePayingLearner> = dataset?.nonStandarFeePayingLearners?:ArrayList<NonStandarFeePayingLearner>();
        // sortedBy returns a new list in ascending age_group_id order and leaves the parcelled
        // list unchanged.
        sorteedList = sorteedList.sortedBy { it.age_group_id }
        val adapter: RecyclerViewAdapter<NonStandarFeePayingLearner> =
            object : RecyclerViewAdapter<NonStandarFeePayingLearner>(sorteedList) {
                override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                    return AgeGroupWiseStandarStandarFeeListHolder(view)
                }

                override fun getLayoutId(position: Int, obj: NonStandarFeePayingLearner): Int {
                    return R.layout.standard_rate_school_fee_list
                }

                // Rows are for display only, so taps do nothing.
                override fun onItemClick(position: Int, view: View, obj: NonStandarFeePayingLearner) {

                }
            }

        val ChildreList = requireView().findViewById<RecyclerView>(R.id.rv_Standar_Rate_School_Fee_list)
        // The layout manager goes on the same RecyclerView that receives the adapter below; both
        // lookups use the same id.
        ChildreList.layoutManager = LinearLayoutManager(activity)
        val rv_Standar_Rate_School_Fee_list = requireView().findViewById<RecyclerView>(R.id.rv_Standar_Rate_School_Fee_list)
        rv_Standar_Rate_School_Fee_list.adapter = adapter
    }


}
