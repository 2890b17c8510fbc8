package za.org.zalvatro.fragments.MySchool.TrackInventory

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import kotlin.concurrent.thread
import za.org.zalvatro.R
import za.org.zalvatro.common.android.RecyclerViewAdapter
import za.org.zalvatro.common.android.showloader
import za.org.zalvatro.data.DataFacade
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.holders.TrackOrderInventory

/**
 * Take-order inventory: the items of DataManager.inventoryList (loaded by MySchoolFragment while the
 * order window is open), one row per category with that category's items and their quantity
 * fields. Submit saves the whole list, with the typed quantities, through the school repository.
 */
class InventoryFragment : Fragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.track_order_inventory, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        databind()
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.btnSubmit).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnBack -> activity?.onBackPressed()
            R.id.btnSubmit -> saveInventories()
        }
    }

    private fun databind() {
        // One row per category, in the order the categories first appear; TrackOrderInventory
        // lists the category's items itself.
        val categories = DataManager.inventoryList.map { it.category }.distinct()
        val adapter = object : RecyclerViewAdapter<String>(categories) {
            override fun getLayoutId(position: Int, obj: String) = R.layout.track_order_inventory_row

            override fun getViewHolder(view: View, viewType: Int): RecyclerView.ViewHolder = TrackOrderInventory(view)

            override fun onItemClick(position: Int, view: View, obj: String) {
            }
        }
        requireView().findViewById<RecyclerView>(R.id.rvInventoryList).adapter = adapter
    }

    private fun saveInventories() {
        val schoolId = DataManager.schoolInstance.id!!
        val loader = activity?.showloader()
        // The quantities typed into the rows are already on the Inventory objects
        // (quantity_edited), so the list is saved as it is.
        thread {
            DataFacade(activity).schoolRepository.saveInventories(schoolId, DataManager.inventoryList) {
                activity?.runOnUiThread { showSuccessDialog() }
            }
            loader?.dismiss()
        }
    }

    private fun showSuccessDialog() {
        val inflater = activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(R.layout.success_message, null)
        val dialog = Dialog(requireActivity())
        popupView.findViewById<TextView>(R.id.tvMessage).text = getString(R.string.myschool_inventory_saved)
        popupView.findViewById<Button>(R.id.btnClose).setOnClickListener {
            dialog.dismiss()
            activity?.onBackPressed()
        }
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window?.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.CENTER
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(popupView)
        dialog.setCancelable(false)
        dialog.window?.attributes = lp
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }
}
