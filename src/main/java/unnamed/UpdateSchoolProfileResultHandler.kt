package unnamed

import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.School

/**
 * Fees are read from DataManager.schoolInstance for age groups with maxAge 2 through 7.
 */
class UpdateSchoolProfileResultHandler(private val action: UpdateSchoolProfileAction) : (School) -> Unit
{
    override fun invoke(school: School)
    {
        // Copy the saved fees into the matching age groups; an age group is only updated when a saved fee list exists for it
        DataManager.schoolInstance.schoolFees?.find() { it.max_age == 2 }?.fees?.let { fees -> DataManager.ageGroupInfoList.find() { it.maxAge == 2 }?.fees = fees }
        DataManager.schoolInstance.schoolFees?.find() { it.max_age == 3 }?.fees?.let { fees -> DataManager.ageGroupInfoList.find() { it.maxAge == 3 }?.fees = fees }
        DataManager.schoolInstance.schoolFees?.find() { it.max_age == 4 }?.fees?.let { fees -> DataManager.ageGroupInfoList.find() { it.maxAge == 4 }?.fees = fees }
        DataManager.schoolInstance.schoolFees?.find() { it.max_age == 5 }?.fees?.let { fees -> DataManager.ageGroupInfoList.find() { it.maxAge == 5 }?.fees = fees }
        DataManager.schoolInstance.schoolFees?.find() { it.max_age == 6 }?.fees?.let { fees -> DataManager.ageGroupInfoList.find() { it.maxAge == 6 }?.fees = fees }
        DataManager.schoolInstance.schoolFees?.find() { it.max_age == 7 }?.fees?.let { fees -> DataManager.ageGroupInfoList.find() { it.maxAge == 7 }?.fees = fees }

        // Navigates back once the fees are copied and the success dialog is requested, on the UI
        // thread, as going back pops the fragment.
        val activity = action.fragment.activity
        activity?.runOnUiThread()
        {
            action.fragment.showSuccessDialog1()
            activity.onBackPressed()
        }
    }
}
