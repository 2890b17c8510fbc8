/*
 * Binds a learner row with the full name, a status word, and age-group and class names looked up
 * by id in DataManager.Factory's shared lists. While the age-group list is empty, it blanks those
 * fields and binds again after three seconds. Taps on the name go to the listener with the adapter
 * position.
 */
package za.org.zalvatro.holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import za.org.zalvatro.common.android.ItemClickListener
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.Learner
import za.org.zalvatro.giraffe.R

class LearnerListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), RecyclerViewAdapter.Binder<Learner> {
    private val tvLearnerName: TextView = itemView.findViewById(R.id.tv_learner_name)
    private val tvLearnerStatus: TextView = itemView.findViewById(R.id.tv_learner_status)
    private val tvLearnerAgeGroup: TextView = itemView.findViewById(R.id.tv_learner_ageGroup)
    private val tvLearnerClass: TextView = itemView.findViewById(R.id.tv_learner_class)
    private var boundData: Learner? = null

    override fun bind(data: Learner) {
        boundData = data
        tvLearnerName.text = "${data.first_name} ${data.last_name}"
        // is_active 0 shows L even if the learner is dormant; only active and dormant together
        // show dormant.
        if(data.is_active == 0) {
            tvLearnerStatus.text = "L"
        }
        else
            if ((data.is_active == 1) && (data.is_dormant == 1))
            {
                tvLearnerStatus.text = "dormant"
            }
        else
        {
            tvLearnerStatus.text = "active"
        }

        // set Age Group and Class Name
        if(DataManager.Factory.ageGroupInfoList.size == 0)
        {
            tvLearnerAgeGroup.text = ""
            tvLearnerClass.text = ""
            // boundData is compared by identity, so the retry is dropped if the holder was rebound
            // to another learner; otherwise bind runs again and waits another 3000 ms until the
            // list fills.
            itemView.postDelayed({ if (boundData === data) bind(data) }, 3000)
            return
        }
        // first throws if nothing matches, so each learner's age_group_id and class_id must exist
        // in the loaded lists.
        val ageGroup =   DataManager.Factory.ageGroupInfoList.first { age_group ->
        age_group.id == data.age_group_id
    }
        tvLearnerAgeGroup.text = ageGroup.label
        val learnerClass =   DataManager.Factory.classInfoList.first { class_ ->
            class_.id == data.class_id
        }
        tvLearnerClass.text = learnerClass.name
    }

    override fun setOnItemClickListener(itemClickListener: ItemClickListener) {
        tvLearnerName.setOnClickListener {
            it -> itemClickListener.onItemClick(adapterPosition, it)
        }
    }
}
