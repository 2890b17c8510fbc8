/*
 * Builds a school's income targets for one month. Each age group contributes learners times fee,
 * and an optional subsidy (with its source) and an optional other income are added. When the view
 * is created, the subsidy spinner and one fee row per age group are set up. If the shared targets
 * object has no incomes yet, saved targets and then learner counts are loaded on worker threads,
 * and the rows and fields are back-filled on the UI thread. Next rebuilds the shared incomes list
 * from the rows and fields, can copy it to the other months, saves it and opens the expense step.
 * State passes through DataManager.Factory.targetsInstance and the dataset list, whose items the
 * row watchers edit in place.
 */
package za.org.zalvatro.fragments.MyBusiness.ManageTargets

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.common.SUBSIDY_SOURCES
import za.org.zalvatro.common.TargetIncomeCategory
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.TargetFee
import za.org.zalvatro.data.models.TargetIncome
import za.org.zalvatro.data.models.Targets

class InputTargetIncomeFragment : Fragment(), View.OnClickListener {

    /**
     * One TargetFee per age group. Row text watchers write learner counts straight into these
     * objects, so onClick reads the typed values from here rather than from the views.
     */
    val dataset: MutableList<TargetFee> = mutableListOf()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_input_targets_step1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        fetchSubsidySources()
        fetchAgeGroupWiseFees()
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnNext).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvTitle).text =
            getString(R.string.please_provide_the_income_targets_for_month, arguments?.getString("targetMonthYear"))
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnBack -> {
                activity?.onBackPressed()
            }
            R.id.btnNext -> {
                val schoolId = DataManager.Factory.schoolInstance.id!!
                val targetMonth = arguments!!.getInt("targetMonth")
                val targetYear = arguments!!.getInt("targetYear")

                // Clearing first makes each Next tap replace the shared incomes instead of
                // appending to them. Fetched subsidy and other entries are dropped here too and
                // rebuilt from the fields below.
                DataManager.Factory.targetsInstance.incomes.clear()

                for(feeData in dataset) {
                    // For example, 20 learners at a fee of 1500 gives an income of 30000. The age
                    // group id is kept so that fetchTotalLearners can match this income back to
                    // its row.
                    val totalIncome = feeData.totalLearners * feeData.totalFees
                    DataManager.Factory.targetsInstance.incomes.add(
                        TargetIncome(
                            targetMonth,
                            targetYear,
                            totalIncome,
                            TargetIncomeCategory.FEE.apply(),
                            schoolId,
                            ageGroupId = feeData.ageGroupId
                        )
                    )
                }
                val txtSubsidy = requireView().findViewById<EditText>(R.id.txtSubsidy)
                // A subsidy income is added only when the field has text, which is parsed with
                // toInt, so it is expected to hold digits only. Its source is the text of the
                // spinner's selected item.
                if(txtSubsidy.text.isNotEmpty()) {
                    DataManager.Factory.targetsInstance.incomes.add(
                        TargetIncome(
                            targetMonth,
                            targetYear,
                            (txtSubsidy.text.toString()).toInt(),
                            TargetIncomeCategory.SUBSIDY.apply(),
                            schoolId,
                            requireView().findViewById<Spinner>(R.id.subsidySources).selectedItem.toString()
                        )
                    )
                }
                val txtOther = requireView().findViewById<EditText>(R.id.txtOther)
                // As with subsidy, an empty field adds no OTHER income, and this entry carries no
                // source or age group.
                if(txtOther.text.isNotEmpty()) {
                    DataManager.Factory.targetsInstance.incomes.add(
                        TargetIncome(
                            targetMonth,
                            targetYear,
                            (txtOther.text.toString()).toInt(),
                            TargetIncomeCategory.OTHER.apply(),
                            schoolId
                        )
                    )
                }
                // Saving reads the shared incomes list that was just rebuilt above.
                saveTargetIncome()
            }
        }
    }

    private fun fetchSubsidySources() {
        // The order of SUBSIDY_SOURCES fixes the spinner positions, and fetchTotalLearners
        // restores a saved source by its index in the same list.
        val subsidySpinner = ArrayAdapter(activity!!, android.R.layout.simple_spinner_item, SUBSIDY_SOURCES)
        subsidySpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.subsidySources).adapter = subsidySpinner
    }

    private fun fetchAgeGroupWiseFees() {
        // Rows are built only once. If the view is created again while dataset still holds rows,
        // the typed learner counts are kept and the total label is recomputed from them.
        if(dataset.isEmpty()) {
            val ag = DataManager.Factory.ageGroupInfoList
            for(item in ag) {
                var f = item.renewed_effective_fees
                var label = ""
                // A non-empty renewed_effective_fees overrides fees. For example, fees 1200 with
                // renewed "1350" gives the label "<label> - R 1350" and a totalFees of 1350.
                if(f.isNullOrEmpty()) {
                    label = item.label + " - R " + item.fees
                } else {
                    label = item.label + " - R " + f
                }
                dataset.add(TargetFee(item.id, totalFees = if(f.isNullOrEmpty()) {item.fees } else {f!!.toInt()}, label = label))
            }
        } else{
            requireView().findViewById<TextView>(R.id.tvTotalLearners).text = dataset.sumBy { it.totalLearners }.toString()
        }

        databind()
    }

    private fun databind() {
        val adapter = TargetIncomeFeeAdapter(requireContext(), dataset)
        requireView().findViewById<RecyclerView>(R.id.rv_target_fees_list).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rv_target_fees_list).isNestedScrollingEnabled = false
        // Saved targets are fetched only when the shared incomes list is empty. Otherwise the rows
        // show dataset as it stands.
        if(DataManager.Factory.targetsInstance.incomes.isEmpty()){
            fetchTargets()
        }
    }

    /**
     * Binds the TargetFee objects by reference, so edits in a row change the same objects the
     * fragment reads on Next.
     */
    class TargetIncomeFeeAdapter(private val context: Context, private val dataList: List<TargetFee>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = layoutInflater.inflate(R.layout.target_fee_list_item, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount() = this.dataList.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as ViewHolder
            val feeData = this.dataList[position]
            viewHolder.textView.text = feeData.label
            // A zero count leaves the field empty rather than showing 0.
            if(feeData.totalLearners > 0){
                viewHolder.editText.setText(feeData.totalLearners.toString())
            }
            // setText above fires the watcher before data is assigned. On a first bind data is
            // still null, so nothing is written back.
            viewHolder.data = feeData
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Returning the position gives every row its own view type, so a holder is never reused
         * for a different position and its watcher stays tied to one item.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val textView: TextView = itemView.findViewById(R.id.tvFeeType)
            val editText: EditText = itemView.findViewById(R.id.txtAgeGroupLearners)
            var data: TargetFee? = null

            init {
                editText.addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(v: Editable) {

                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                // Each keystroke updates the bound item, and an emptied field counts as 0
                // learners.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    if(editText.text.isNotEmpty()) {
                        data?.totalLearners = editText.text.toString().toInt()
                    } else {
                        data?.totalLearners = 0
                    }
                }

            })
            }
        }
    }

    /**
     * Runs the repository call on a worker thread. Row counts are updated in the callback, and the
     * views are touched only inside runOnUiThread.
     */
    fun fetchTotalLearners() {
        val schoolId = DataManager.Factory.schoolInstance.id!!
        val progressDialog = activity?.showloader()
        thread {
            val dataFacade = DataFacade(activity)
            dataFacade.schoolRepository.getLearnerCountBreakup(schoolId, callback = { res ->
                for (ageGroup in res!!.total_breakdown) {
                    val ageGroupIncome = DataManager.Factory.targetsInstance.incomes.find { it.ageGroupId == ageGroup.age_group_id && it.incomeType == TargetIncomeCategory.FEE.apply()}
                    val f = dataset.find { it.ageGroupId == ageGroup.age_group_id }
                    // When a saved FEE income exists for this age group and the fee is positive,
                    // learners are derived by integer division, e.g. 30000 / 1500 = 20. Otherwise
                    // the server's learner count for the group is used.
                    if(f != null && f.totalFees>0 && (ageGroupIncome?.amount?:0) > 0) {
                        f.totalLearners = ageGroupIncome?.amount?.div(f.totalFees)?:0
                    }
                    else {
                        f?.totalLearners = ageGroup.no_of_learners
                    }
                }

                activity?.runOnUiThread{
                    // The view may have been destroyed before this callback runs, so nothing is
                    // updated then.
                    if (view == null) return@runOnUiThread
                    val subsidy = DataManager.Factory.targetsInstance.incomes.find { it.incomeType == TargetIncomeCategory.SUBSIDY.apply() }
                    if(subsidy != null) {
                        requireView().findViewById<EditText>(R.id.txtSubsidy).setText(subsidy.amount.toString())
                        requireView().findViewById<Spinner>(R.id.subsidySources).setSelection(SUBSIDY_SOURCES.indexOf(subsidy.source))
                    }
                    val other = DataManager.Factory.targetsInstance.incomes.find { it.incomeType == TargetIncomeCategory.OTHER.apply() }
                    requireView().findViewById<EditText>(R.id.txtOther).setText(other?.amount.toSafeString())
                    dataset.sumBy { it.totalLearners }
                    // The total label shows the server's total_learners, not the sum of the row
                    // counts.
                    requireView().findViewById<TextView>(R.id.tvTotalLearners).text = res.total_learners.toString()
                    requireView().findViewById<RecyclerView>(R.id.rv_target_fees_list).adapter?.notifyDataSetChanged()
                }

            })
            progressDialog?.dismiss()
        }
    }

    private fun fetchTargets() {
        val schoolId = DataManager.Factory.schoolInstance.id!!
        val targetYear = arguments!!.getInt("targetYear")
        val targetMonth = arguments!!.getInt("targetMonth")
        val progressDialog = activity?.showloader()
        thread {
            val dataFacade = DataFacade(activity)
            // The whole shared targets object, expenses included, is replaced by the saved
            // targets. Learner counts are then fetched, which need those incomes to derive row
            // values.
            dataFacade.schoolRepository.getTargets(schoolId, targetYear, targetMonth, callback = { targets ->
                DataManager.Factory.targetsInstance = targets!!
                activity?.runOnUiThread {
                    fetchTotalLearners()
                }
            })
            progressDialog?.dismiss()
        }
    }

    private fun saveTargetIncome() {
        val schoolId = DataManager.Factory.schoolInstance.id!!
        val targetYear = arguments!!.getInt("targetYear")
        val targetMonth = arguments!!.getInt("targetMonth")
        // The lists are copied, so incomes added for other months go only into t and not into the
        // shared targets instance.
        val t = Targets(DataManager.Factory.targetsInstance.incomes.toMutableList(),
            DataManager.Factory.targetsInstance.expenses.toMutableList()
        )
        // Copy the incomes to the other months of the year
        if(arguments?.getBoolean("targetCopy") == true) {
            for(i in 1..12) {
                // The target month is the only month skipped. Each copy keeps the year, amount, type,
                // source and age group of its income.
                if(i != targetMonth) {
                    val copyIncomes = DataManager.Factory.targetsInstance.incomes.map {
                        TargetIncome(
                            i,
                            it.year,
                            it.amount,
                            it.incomeType,
                            it.schoolId,
                            it.source,
                            ageGroupId = it.ageGroupId
                        )
                    }
                    // For example, with target month 3 and 4 incomes, 44 copies are added and t
                    // holds 48 incomes.
                    t.incomes.addAll(copyIncomes)
                }
            }
        }
        val progressDialog = activity?.showloader()
        thread {
            val dataFacade = DataFacade(activity)
            // On the save callback the expense step opens with the same arguments bundle, so
            // month, year and copy flag carry over.
            dataFacade.schoolRepository.saveTargets(schoolId, targetYear, targetMonth, t, callback = {
                val fragment = InputTargetExpenseFragment()
                fragment.arguments = arguments
                HomeScreen.homeScreen?.loadPage(fragment)
            })
            progressDialog?.dismiss()
        }
    }
}
