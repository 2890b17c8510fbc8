/*
 * Shows the curriculum found by the previous step as a sorted list and opens the detail step for a
 * tapped row. It reads the age group id from its arguments, sorts DataManager.curriculumInfoList
 * by term and then by week, and binds the result to the rvResult RecyclerView with
 * CurriculumViewHolder rows. A tap forwards the row's id, term, week and subject, plus the age
 * group id, to MyCurriculumStep3 through HomeScreen.
 */
package za.org.zalvatro.fragments.MyCommunications

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import kotlin.comparisons.compareBy

import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.CurriculumInfo
import za.org.zalvatro.holders.CurriculumViewHolder

class MyCurriculumStep2 : Fragment() {

    var ageGroupId: Int? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.curriculum_step_2, container,
            false)

    }

    override fun onViewCreated(view: View,
                               savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // getInt gives 0 if arguments exist without the key; the field stays null only when there
        // are no arguments.
        ageGroupId = arguments?.getInt("ageGroupId")

        databind()
    }

    private fun databind() {
        // Term and week are strings compared as numbers. In the same term, week "3" sorts before
        // "10", while a plain string sort would put "10" first. A null value sorts first, and a
        // non-numeric value throws NumberFormatException.
        val sortedList = DataManager.curriculumInfoList.sortedWith(compareBy<CurriculumInfo> {
            it.term?.toInt()
        }.thenBy {
            it.week?.toInt()
        })

        // With an empty list, no adapter is attached.
        if (sortedList.size > 0) {
            val rvAdapter = object : RecyclerViewAdapter<CurriculumInfo>(sortedList) {
                override fun onItemClick(position: Int, view: View, obj: CurriculumInfo) {
                    // Throws if the tapped row lacks an id, term, week or subject.
                    displayPrepDetails(obj.id!!,obj.term!!,obj.week!!,obj.subject!!)
                }

                override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                    return CurriculumViewHolder(view)
                }

                override fun getLayoutId(position: Int, obj: CurriculumInfo): Int = R.layout.subject_row
            }

            requireView().findViewById<RecyclerView>(R.id.rvResult).apply {
                adapter = rvAdapter
            }
        }
    }

    private fun displayPrepDetails(curriculumId: String, term: String, week: String, subject:String) {

        val myCurriculumStep3 = MyCurriculumStep3()

        val bundle = Bundle()
        bundle.putString("term", term)
        bundle.putString("week", week)
        bundle.putString("subject", subject)
        bundle.putString("curriculumId", curriculumId)

        // Copied to a local val so the null check smart-casts it; the key is left out when there
        // is no id.
        val ageGroupId = this@MyCurriculumStep2.ageGroupId
        if (ageGroupId != null) {
            bundle.putInt("ageGroupId", ageGroupId)
        }

        myCurriculumStep3.arguments = bundle

        HomeScreen.homeScreen?.loadPage(myCurriculumStep3)

    }

}
