/*
 * Shows a school's income summary, taken from the fragment arguments, as text and as two stacked
 * column charts, then sends the user on by the chosen income type. onViewCreated binds the summary
 * and fills the income-type spinner before it wires both buttons to onClick. Next with the subsidy
 * or other type opens the matching recording page with the same arguments. Any other chosen type
 * clears DataManager.schoolIncomeList, fetches learners on a new thread, filters and resets them,
 * and then opens the fee page.
 */
package za.org.zalvatro.fragments.MyBusiness.RecordIncome

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import kotlin.concurrent.thread

import lecho.lib.hellocharts.model.Axis
import lecho.lib.hellocharts.model.Column
import lecho.lib.hellocharts.model.ColumnChartData
import lecho.lib.hellocharts.model.SubcolumnValue
import lecho.lib.hellocharts.view.ColumnChartView

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.INCOME_TYPES
import za.org.zalvatro.common.PAYMENT_MODES
import za.org.zalvatro.common.PaymentType
import za.org.zalvatro.common.Utils
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.common.toDate
import za.org.zalvatro.common.toInt
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.SchoolIncomeSummary
import za.org.zalvatro.fragments.MyBusiness.MyBusinessFragment

/**
 * Acts as its own click listener, so onClick tells the two buttons apart by view id.
 */
class IncomeSummaryFragment : Fragment(), View.OnClickListener {


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.income_summary, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both helpers call requireView, which works here because the view returned by
        // onCreateView is already set on the fragment.
        databind()
        fetchIncomeTypes()
        requireView().findViewById<Button>(R.id.btnNext).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
    }

    private fun databind() {
        // With no argument, incomeIntent is null; the actual and target lines then show "Rnull",
        // because toString on a null amount gives "null", while the breakup lines fall back to
        // 0.0.
        val incomeIntent = arguments?.getParcelable("income_summary") as SchoolIncomeSummary?
        requireView().findViewById<TextView>(R.id.tv_income_summary_title).text = getString(R.string.income_summary_as_on,
                Utils.today())
        requireView().findViewById<TextView>(R.id.tv_income_actual).text = "R" + incomeIntent?.actual?.amount.toString()
        requireView().findViewById<TextView>(R.id.tv_income_target).text = "R" + incomeIntent?.target?.amount.toString()
        requireView().findViewById<TextView>(R.id.tv_income_fee).text =
                "Fee R" + (incomeIntent?.actual?.breakup?.learner_fee ?: 0.0).toString()
        requireView().findViewById<TextView>(R.id.tv_income_subsidy).text =
                "Subsidy R" + (incomeIntent?.actual?.breakup?.subsidy ?: 0.0).toString()
        requireView().findViewById<TextView>(R.id.tv_income_other).text = "Other R" + (incomeIntent?.actual?.breakup?.other
                ?: 0.0).toString()

        // Both axis values are null, so neither chart gets an axis object.
        val axisActual = null as Axis?
        val axisTarget = null as Axis?

        val columnsActual: ArrayList<Column> = ArrayList()
        val valuesActual: ArrayList<SubcolumnValue> = ArrayList()

        // The breakup parts stack in this order from the bottom: fee, subsidy, other, each 0 when
        // missing.
        valuesActual.add(SubcolumnValue(incomeIntent?.actual?.breakup?.learner_fee ?: 0.0f, Color.parseColor("#009444")))
        valuesActual.add(SubcolumnValue(incomeIntent?.actual?.breakup?.subsidy ?: 0.0f, Color.parseColor("#006838")))
        valuesActual.add(SubcolumnValue(incomeIntent?.actual?.breakup?.other ?: 0.0f, Color.parseColor("#8DC63F")))

        // White filler so both columns reach the larger of target and actual
        if ((incomeIntent?.target?.amount ?: 0.0f) > 0 &&
                (incomeIntent?.target?.amount ?: 0.0f) > (incomeIntent?.actual?.amount ?: 0.0f))
            // Example: target 1000 and actual 600 add a filler of 400, so the actual column
            // reaches the target's height.
            valuesActual.add(SubcolumnValue((incomeIntent?.target?.amount
                    ?: 0.0f) - (incomeIntent?.actual?.amount ?: 0.0f), Color.parseColor("#FFFFFF")))

        columnsActual.add(Column(valuesActual))

        val data = ColumnChartData(columnsActual)
        // Stacking draws the subcolumns as one bar rather than side by side.
        data.isStacked = true
        data.axisXBottom = axisActual
        data.axisYLeft = axisTarget

        requireView().findViewById<ColumnChartView>(R.id.Actual).columnChartData = data

        val columnsTarget: ArrayList<Column> = ArrayList()
        val valuesTarget: ArrayList<SubcolumnValue> = ArrayList()

        valuesTarget.add(SubcolumnValue(incomeIntent?.target?.amount ?: 0.0f, Color.parseColor("#8DC63F")))

        // Example: target 500 and actual 800 add a filler of 300; when actual is 0 or not above
        // target, no filler is added.
        if ((incomeIntent?.actual?.amount ?: 0.0f) > 0 &&
                (incomeIntent?.actual?.amount ?: 0.0f) > (incomeIntent?.target?.amount ?: 0.0f))
            valuesTarget.add(SubcolumnValue((incomeIntent?.actual?.amount
                    ?: 0.0f) - (incomeIntent?.target?.amount
                    ?: 0.0f), Color.parseColor("#FFFFFF")))

        columnsTarget.add(Column(valuesTarget))

        val dataX = ColumnChartData(columnsTarget)
        dataX.isStacked = true
        dataX.axisXBottom = axisActual
        dataX.axisYLeft = axisTarget

        requireView().findViewById<ColumnChartView>(R.id.Target).columnChartData = dataX
    }

    override fun onClick(p0: View?) {
        when (p0?.id) {
            R.id.btnNext -> {
                val spinner_income_type = requireView().findViewById<Spinner>(R.id.spinner_income_type)
                // Position 0 is the "Income Type" placeholder added by fetchIncomeTypes, so no
                // real type was chosen.
                if (spinner_income_type.selectedItemPosition == 0) {
                    Toast.makeText(activity, getString(R.string.please_indicate_income_type), Toast.LENGTH_SHORT).show()
                    return
                }

                when {
                    // The shown label is compared with the text from PaymentType's apply(); the
                    // next page gets this fragment's arguments, and the return keeps the fee fetch
                    // from running.
                    spinner_income_type.selectedItem.toString() == PaymentType.SUBSIDY.apply() -> {
                        HomeScreen.homeScreen?.loadPage(RecordSubsidyFragment().apply {
                            arguments = this@IncomeSummaryFragment.arguments
                        }, "Business")
                        return
                    }
                    spinner_income_type.selectedItem.toString() == PaymentType.OTHER.apply() -> {
                        HomeScreen.homeScreen?.loadPage(RecordOtherIncomeFragment().apply {
                            arguments = this@IncomeSummaryFragment.arguments
                        }, "Business")
                        return
                    }
                }

                // Every other type clears the shared list first, so it stays empty until the fetch
                // callback sets it again.
                DataManager.schoolIncomeList = listOf()
                fetchIncomeByLearners()
            }
            // Opens a new MyBusinessFragment with no arguments.
            R.id.btnBack -> HomeScreen.homeScreen?.loadPage(MyBusinessFragment(), "Business")
        }
    }

    private fun fetchIncomeTypes() {
        val incomeTypesSpinner = INCOME_TYPES.toMutableList()
        // Adding the placeholder at index 0 moves each real type up by one, which the position
        // check in onClick relies on.
        incomeTypesSpinner.add(0, "Income Type")

        // activity!! throws if the fragment is detached; here it is called from onViewCreated.
        val dataAdapter = ArrayAdapter(activity!!, R.layout.custom_spinner_item, incomeTypesSpinner)
        dataAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item)

        requireView().findViewById<Spinner>(R.id.spinner_income_type).adapter = dataAdapter
    }

    private fun fetchIncomeByLearners() {
        // The !! throws if the school has no id, before the loader is shown.
        val schoolId = DataManager.schoolInstance.id!!
        val dialog = activity?.showloader()

        // thread(true) starts the thread at once, so getIncomeByLearner is called off the calling
        // thread; dismiss runs on this thread once that call returns.
        thread(true) {
            DataFacade(activity).schoolRepository.apply {
                getIncomeByLearner(schoolId) {
                    // Keeps learners that are active, not temporary, not graduated and started on
                    // or before today; a start date of today passes because of <=. Sorting on the
                    // lowercased first name stops capital letters from changing the order. it!!
                    // throws if the callback gets null.
                    DataManager.schoolIncomeList = it!!.filter { school ->
                        school.is_active == true.toInt() &&
                                school.is_temporary == false.toInt() &&
                                school.is_graduated == false.toInt() &&
                                school.learner_started_on.toDate("yyyy-MM-dd").timeInMillis <=
                                Utils.today().toDate().timeInMillis
                    }.sortedBy { school -> school.learner_first_name.toLowerCase() }

                    // Resets each kept learner to the full fee due, nothing received, today's date
                    // and the first payment mode.
                    DataManager.schoolIncomeList.forEach { learner ->
                        learner.apply {
                            fee_due = total_fees
                            fee_received = 0
                            fee_received_on = Utils.today()
                            payment_mode = PAYMENT_MODES.first()
                        }
                    }
                    // The fee page opens inside the callback, after the list has been set.
                    HomeScreen.homeScreen?.loadPage(RecordFeeFragment(), "Business")
                }
            }
            dialog?.dismiss()
        }
    }
}
