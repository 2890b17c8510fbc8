/*
 * Shows the learners found by the search screen and opens one of them on click. It reads the
 * breadcrumb text from the "find_crumbs" argument and binds a RecyclerView to
 * DataManager.learnerSearchResults, which the search screen fills before loading this fragment.
 * Clicking a row resets the shared Learner instance and loads ViewLearnerStep3Fragment with that
 * learner's id under "learner_id".
 */
package za.org.zalvatro.fragments.MyLearners.ViewLearner

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import za.org.zalvatro.R
import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.holders.LearnerListViewHolder

class ViewLearnerStep2Fragment : Fragment() {

    var root: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.view_learner_step2, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        DataManager.resetInstance(Learner::class.java)
        // Shows the crumbs; a keyword-only search passes an empty string, which leaves this line
        // blank.
        requireView().findViewById<TextView>(R.id.tvSearchCats).text = arguments?.getString("find_crumbs")
        databind()
    }

    private fun databind() {
        // The adapter receives the shared list as it is when databind runs; each row uses
        // learners_list_item with a LearnerListViewHolder.
        val adapter = object : RecyclerViewAdapter<Learner>(DataManager.learnerSearchResults) {
            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder {
                return LearnerListViewHolder(view)
            }

            override fun onItemClick(position: Int, view: View, obj: Learner) {
                DataManager.resetInstance(Learner::class.java)
                // Every listed learner needs a non-null id, because a null id throws here before
                // navigation.
                displayLearner(obj.id!!)
            }

            override fun getLayoutId(position: Int, obj: Learner): Int {
                return R.layout.learners_list_item
            }
        }
        requireView().findViewById<RecyclerView>(R.id.rv_learners_list).apply {
            layoutManager = LinearLayoutManager(activity)
        }
        requireView().findViewById<RecyclerView>(R.id.rv_learners_list).adapter = adapter
    }

    private fun displayLearner(learnerId: String) {
        val frag = ViewLearnerStep3Fragment()
        Bundle().apply {
            putString("learner_id", learnerId)
            frag.arguments = this
        }
        HomeScreen.homeScreen?.loadPage(frag)
    }
}
