/*
 * Shows a twelve-month grid for the year passed as the "inputYear" argument and lets the user
 * choose a month whose targets to manage. After the view is created, each tile's year label is
 * filled in. The school's targets for that year are then loaded on a background thread, and the
 * result is applied on the UI thread. Months with income or expense targets become clickable and
 * open InputTargetIncomeFragment. The other months, except March, are greyed out and get no click
 * listener. March is always clickable and is the only month that can ask for targets to be copied.
 */
package za.org.zalvatro.fragments.MyBusiness.ManageTargets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.Targets

class InputTargetFragment : Fragment() {

    /**
     * Holds the inflated layout so month tiles can be looked up later by ids resolved at runtime;
     * it is null before onCreateView runs.
     */
    private var root: View? = null;

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_input_targets, container, false)
        return root
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tvHeaderTitle: TextView = requireView().findViewById(R.id.tvHeaderTitle)
        tvHeaderTitle.text = getString(R.string.manage_or_revise_targets)

        DataManager.resetInstance(Targets::class.java)
        databind()

        fetchTargetsAnnual()

        requireView().findViewById<TextView>(R.id.tvTitle).text =
            getString(R.string.please_select_the_month_you_want_to_manage_your_targets_for)
    }

    private fun databind() {
        // The !! fails only when no arguments bundle is set; a bundle without "inputYear" makes
        // getInt return 0.
        var year = arguments?.getInt("inputYear")!!
        for (i in 1..12) {
            // Labels are named tvYearMonth1 to tvYearMonth12 and are resolved by name, so the safe
            // call skips any label that is not found.
            var view =
                root?.findViewById<TextView>(resources.getIdentifier("tvYearMonth$i", "id", activity?.packageName.toString()))

            view?.text = "${year}"
        }
    }

    fun getMonthShortName(month: Int): String {
        val cal = Calendar.getInstance()
        // The day is set to 1 first so that changing the month cannot roll over; on the 31st,
        // setting month 2 would otherwise move into March and give "Mar".
        cal.set(Calendar.DAY_OF_MONTH, 1)
        // Calendar months are zero-based, so month 3 becomes index 2, which formats as the short
        // name in the default locale, such as "Mar".
        cal.set(Calendar.MONTH, month - 1)
        val monthDisplay = SimpleDateFormat("MMM")
        monthDisplay.calendar = cal
        return monthDisplay.format(cal.time)
    }


    private fun fetchTargetsAnnual() {
        // Both values are forced non-null, so a missing school id or arguments bundle throws
        // before the loader is shown.
        var schoolCode: Int = DataManager.schoolInstance.id!!
        val year = arguments?.getInt("inputYear")!!

        val dialog = activity?.let { showloader(it) }
        // The repository call runs off the main thread, and its callback goes through
        // runOnUiThread because it changes views.
        thread {
            DataFacade(activity).schoolRepository
                .getTargets(schoolCode, year, null) { target ->
                    activity?.runOnUiThread {

                        // months that already have income or expense targets
                        val monthList: List<Int?> = (target!!.incomes.map { s -> s.month })
                            .union(target.expenses.map { s -> s.month }).distinct()

                        var view: TextView?;
                        var view2: TextView?;
                        // go through the 12 months
                        for (i in 1..12) {
                            // For example, income months [1, 2] and expense months [2, 5] give
                            // monthList [1, 2, 5]. Tiles 1, 2 and 5 become clickable, and all
                            // others except March are greyed out.
                            if (monthList.contains(i)) {

                                var monthTile =
                                    root?.findViewById<LinearLayout>(resources.getIdentifier("tvMonth$i", "id", activity?.packageName.toString()))
                                // Each listener captures its own i, so tile 5 always opens month 5
                                // with targetCopy false.
                                monthTile?.setOnClickListener(View.OnClickListener {
                                    val fragment: Fragment = InputTargetIncomeFragment()
                                    val bundle = Bundle()
                                    bundle.putInt("targetMonth", i)
                                    bundle.putInt("targetYear", year)
                                    bundle.putBoolean("targetCopy", false)
                                    bundle.putString(
                                        "targetMonthYear",
                                        getMonthShortName(i) + " ${year}"
                                    )
                                    fragment.arguments = bundle
                                    HomeScreen.homeScreen?.loadPage(fragment)
                                })

                            } else if (i == 3) {

                                // do nothing

                            } else {

                                // Only the labels turn grey; no listener is attached, so tapping a
                                // month without targets does nothing.
                                view = root?.findViewById(
                                    resources.getIdentifier(
                                        "tvYearMonth$i",
                                        "id",
                                        activity?.packageName.toString()
                                    )
                                )
                                view2 = root?.findViewById(
                                    resources.getIdentifier(
                                        "tvMonthMonth$i",
                                        "id",
                                        activity?.packageName.toString()
                                    )
                                )

                                view?.setTextColor(resources.getColor(R.color.gray_color));

                                if (view2 != null) {
                                    view2?.setTextColor(resources.getColor(R.color.gray_color));
                                }

                            }

                        }

                        // March always opens the targets, copying them when not every month has targets yet
                        val primaryMonth: LinearLayout? = root?.findViewById(R.id.tvMonth3)

                        // A view keeps only one click listener, so this replaces any listener the
                        // loop set on March. targetCopy is true unless monthList holds twelve
                        // entries; targets in only three months give size 3 and copy true.
                        primaryMonth?.setOnClickListener(View.OnClickListener {
                            val fragment: Fragment = InputTargetIncomeFragment()
                            val bundle = Bundle()
                            bundle.putInt("targetMonth", 3)
                            bundle.putInt("targetYear", year)
                            bundle.putBoolean("targetCopy", !(monthList.size == 12))
                            bundle.putString("targetMonthYear", getMonthShortName(3) + " ${year}")
                            fragment.arguments = bundle
                            HomeScreen.homeScreen?.loadPage(fragment)
                        })


                    }
                }

            dialog?.dismiss()
        }
    }
}
