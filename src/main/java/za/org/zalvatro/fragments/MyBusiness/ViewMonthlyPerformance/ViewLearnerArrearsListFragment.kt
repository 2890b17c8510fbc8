/*
 * Lists learners with fees due, taken from DataManager.Factory.schoolIncomeList, and shows each
 * learner's full name with an amount in rand. After inflation, databind attaches
 * RecordIncomeAdapter, and both buttons report to this fragment. Only the back button has a click
 * action, which returns to the previous screen.
 */
package za.org.zalvatro.fragments.MyBusiness.ViewMonthlyPerformance

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.R
import za.org.zalvatro.common.toSafeString
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.SchoolIncome

class ViewLearnerArrearsListFragment : Fragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.arrears_fee_record, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        databind();
        requireView().findViewById<Button>(R.id.btnNext).setOnClickListener(this);
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this);
    }

    private fun databind() {
        val mAdapter = RecordIncomeAdapter(activity as Context, DataManager.Factory.schoolIncomeList)
        requireView().findViewById<RecyclerView>(R.id.rvList).adapter = mAdapter
        // With nested scrolling off, the list scrolls along with its parent layout rather than on
        // its own.
        requireView().findViewById<RecyclerView>(R.id.rvList).isNestedScrollingEnabled = false;
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // btnNext has no branch here, so tapping it does nothing.
            za.org.zalvatro.giraffe.R.id.btnBack -> activity?.onBackPressed()
        }
    }

    class RecordIncomeAdapter(private val context: Context,
                              private val dataList: List<SchoolIncome>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

            return ViewHolder(layoutInflater.inflate(R.layout.arrears_fee_record_row, parent, false))
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).apply {
                val item = dataList[position]
                tvLearnerName?.text = "${item.learner_first_name} ${item.learner_last_name}"
                // A fee_due that renders as an empty string is shown as R0. Otherwise the text
                // follows the R prefix, e.g. R250.
                tvAmountDue?.text = "R${item.fee_due.toSafeString().ifEmpty { "0" }}"
                data = item
            }
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getItemViewType(position: Int): Int {
            // Each position gets its own view type, so RecyclerView never hands a row holder from
            // one position to a different one.
            return position;
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var data: SchoolIncome? = null
            /**
             * The fields are nullable and set with ?. in onBindViewHolder, so a row without these
             * ids binds without error.
             */
            val tvLearnerName: TextView? = itemView.findViewById(za.org.zalvatro.giraffe.R.id.tv_learner_name)
            val tvAmountDue: TextView? = itemView.findViewById(za.org.zalvatro.giraffe.R.id.tvAmountDue)

        }
    }

}
