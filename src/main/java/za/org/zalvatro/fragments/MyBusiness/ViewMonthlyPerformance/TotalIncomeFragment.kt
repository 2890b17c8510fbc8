/*
 * Shows one month's income summary: actual and targeted income totals, subsidy, a per-age-group
 * fee list, average against break-even fee, unrealised fees, discounts and an arrears total.
 * onViewCreated reads two parcelable arguments and sums the income parts. It then calls databind
 * to fill the RecyclerView and fetchIncomeByLearners, which loads learner incomes on a background
 * thread into DataManager.Factory.schoolIncomeList and posts their fee_due sum back to the UI
 * thread. Clicks either go back or open the arrears list through the static HomeScreen instance.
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
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.PAYMENT_MODES
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.common.android.showOfflineConfirmation
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toDate
import za.org.zalvatro.common.toInt
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.ActualSchoolFees
import za.org.zalvatro.data.models.SchoolPerformanceRevenue
import za.org.zalvatro.data.models.SchoolStandarNonStanderLearner
import za.org.zalvatro.holders.AgeGroupWiseSchoolFeesAndTargetListHolder

class TotalIncomeFragment : Fragment(), View.OnClickListener {

    /**
     * Both fields are filled in onViewCreated from the fragment arguments; when an argument is
     * missing they stay null and every amount read from them falls back to 0.
     */
    var dataset: SchoolPerformanceRevenue? = null
    var datasetLearnerCount: SchoolStandarNonStanderLearner? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_total_income, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        var actual_Other_Income = 0
        var actual_Subsidy = 0
        var actual_Fees_Received = 0
        var target_Subsidy = 0
        var target_Other = 0
        var target_Fees = 0

        dataset = arguments?.getParcelable("PerformaceRevenueSummary") as SchoolPerformanceRevenue?
        datasetLearnerCount  = arguments?.getParcelable("datasetLearnerCount") as SchoolStandarNonStanderLearner?

        actual_Other_Income  = dataset?.incomes?.actual_other_income ?: 0
        actual_Subsidy  = dataset?.incomes?.actual_subsidy ?: 0
        // An age-group entry with null actual_fees counts as 0, so entries of 1200, null and 800
        // give 2000.
        actual_Fees_Received  =  dataset?.incomes?.actual_school_fees?.sumBy { it.actual_fees ?: 0 } ?: 0
        // For example, other income 300, subsidy 1500 and fees 2000 give a total of R3800.
        val Total_Actual_Income = actual_Other_Income + actual_Subsidy + actual_Fees_Received

        target_Subsidy  = dataset?.incomes?.targeted_subsidy ?: 0
        target_Other = dataset?.incomes?.targeted_other ?: 0
        target_Fees =  dataset?.incomes?.targeted_school_fees?.sumBy { it.targeted_fees ?: 0 }?: 0
        val Total_Target_Income = target_Subsidy + target_Other + target_Fees

        var title = arguments?.getString("targetMonthYear")
        view.findViewById<TextView>(R.id.tv_title_month).setText(title)
        view.findViewById<TextView>(R.id.tv_Actual_Income).setText("R" + Total_Actual_Income)
        view.findViewById<TextView>(R.id.tv_Target_Income).setText("R" + Total_Target_Income)

        //Subsidy
        view.findViewById<TextView>(R.id.tv_subsidy_colected).setText("R" + actual_Subsidy)
        view.findViewById<TextView>(R.id.tv_subsidy_targeted).setText("R" + target_Subsidy)

        // databind writes targeted_fees onto the actual fee items, but the totals above are
        // already computed, so they are not affected.
        databind()

        //school learner income
        fetchIncomeByLearners()

        //Average fee
        val averagefee = dataset?.average_fees ?: 0
        var Breakeven_fee = DataManager.Factory.schoolInstance.break_even_fee ?: 0
        // Only an average strictly below break-even turns red; for example, 900 against 1000 is
        // red, while an average equal to break-even is shown green.
        if (averagefee < Breakeven_fee) {
            view.findViewById<TextView>(R.id.tv_average_Fee).setTextColor(Color.parseColor("#ED1C24"))
        } else {
            view.findViewById<TextView>(R.id.tv_average_Fee).setTextColor(ContextCompat.getColor(activity!!, R.color.green_dark))
        }
        view.findViewById<TextView>(R.id.tv_average_Fee).setText("R" + (dataset?.average_fees ?: 0))
       view.findViewById<TextView>(R.id.tv_Breakeven_Fee).setText("R" + (DataManager.Factory.schoolInstance.break_even_fee ?: 0) )
        //SChoolUnearnfee
        view.findViewById<TextView>(R.id.tv_Unrealised_Fees).setText("R" + (datasetLearnerCount?.unrealized_fees ?: 0))
        //Discount
        view.findViewById<TextView>(R.id.tv_Discount_Fees).setText("R" + (datasetLearnerCount?.total_discount  ?: 0 ))

        view.findViewById<TextView>(R.id.tv_showArrearFees).setOnClickListener(this)
        view.findViewById<Button>(R.id.btnBack).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Back hands control to the activity's back handling; the arrears label loads
        // ViewLearnerArrearsListFragment through HomeScreen.homeScreen, and nothing happens when
        // that instance is null.
        if (v?.id == za.org.zalvatro.giraffe.R.id.btnBack) {
            activity?.onBackPressed()
        }
        else if (v?.id == za.org.zalvatro.giraffe.R.id.tv_showArrearFees) {
            var fragment: Fragment = ViewLearnerArrearsListFragment()
            var obj = HomeScreen.homeScreen
            obj?.loadPage(fragment);
        }
    }

    private fun databind() {
        //attach the targeted fee of the matching age group to each actual fee
        dataset?.incomes?.actual_school_fees?.forEach { actualFeeItem ->
            val targetfeeItem = dataset?.incomes?.targeted_school_fees?.firstOrNull { it.age_group_id == actualFeeItem.id }
            actualFeeItem.targeted_fees = targetfeeItem?.targeted_fees
        }

        val incomeDatalist = dataset?.incomes?.actual_school_fees ?: listOf()
        // sortedBy returns a new list holding the same item objects, so the targeted_fees set
        // above still reaches the rows, which appear in ascending id order.
        val incomeList = incomeDatalist.sortedBy { it.id}

        val myAdapter = object : RecyclerViewAdapter<ActualSchoolFees>(incomeList) {
            override fun getViewHolder(
                view: View,
                viewType: Int
            ): RecyclerView.ViewHolder {
                return  AgeGroupWiseSchoolFeesAndTargetListHolder(view)
            }

            override fun getLayoutId(position: Int, obj: ActualSchoolFees): Int {
                return R.layout.agegroup_wise_school_actual_target_fees_list
            }

            // Row clicks are deliberately ignored.
            override fun onItemClick(position: Int, view: View, obj: ActualSchoolFees) {
            }
        }
        // requireView throws if no view exists yet, so this must run from onViewCreated or later.
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.rv_School_Fee_list)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = myAdapter
    }

    private fun fetchIncomeByLearners() {
        // Throws immediately if the school instance has no id.
        val id = DataManager.Factory.schoolInstance.id!!
        val progressDialog = activity?.showloader()
        // The repository call runs off the main thread; the progress dialog is dismissed once
        // getIncomeByLearner returns on this thread.
        thread(start = true) {
            DataFacade(activity)
                .schoolRepository
                .getIncomeByLearner(id) { data ->
                    if (data == null) {
                        // Null data is treated as offline: the shared list is not replaced and the
                        // arrears label keeps its layout value.
                        activity?.showOfflineConfirmation()
                        return@getIncomeByLearner
                    }
                    // Keeps only learners who are active, not temporary, not graduated and started
                    // on or before today; the flags are stored as ints, so they are compared with
                    // the booleans' toInt values.
                    val schoolIncomeList = data.filter {
                        var condition = true
                        condition = condition && (it.is_active == true.toInt())
                        condition = condition && (it.is_temporary == false.toInt())
                        condition = condition && (it.is_graduated == false.toInt())
                        val learnerFeeStartDate =
                            it.learner_started_on.toDate("yyyy-MM-dd")
                        condition =
                            condition && learnerFeeStartDate.timeInMillis <= Utils.today().toDate().timeInMillis
                        condition
                    }
                    DataManager.Factory.schoolIncomeList =
                        schoolIncomeList.sortedBy { it.learner_first_name!!.toLowerCase() };
                    //set default fee received = fee due
                    DataManager.Factory.schoolIncomeList.iterator().forEach {
                        it.fee_received = it.fee_due
                        it.fee_received_on = Utils.today();
                        it.payment_mode =
                            PAYMENT_MODES.first();
                    }
                    // View changes must run on the UI thread; if the fragment's view is already
                    // gone, view is null and the update is skipped.
                    activity?.runOnUiThread {
                        // Arrears are the sum of fee_due over the filtered learners, with nulls
                        // counted as 0, so dues of 500 and 300 show R800.
                        var arrear_fee = DataManager.Factory.schoolIncomeList.sumBy { it.fee_due ?: 0 }
                        view?.findViewById<TextView>(R.id.tv_Arears_Fees)?.setText("R" + arrear_fee)
                    }
                }
            progressDialog?.dismiss()
        }
    }
}
