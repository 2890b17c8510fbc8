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
        // Copy the saved fees into the matching age groups; the right side is only evaluated when the age group exists
        DataManager.ageGroupInfoList.find() { it.maxAge == 2 }?.fees = DataManager.schoolInstance.schoolFees?.find() { it.max_age == 2 }?.fees!!
        DataManager.ageGroupInfoList.find() { it.maxAge == 3 }?.fees = DataManager.schoolInstance.schoolFees?.find() { it.max_age == 3 }?.fees!!
        DataManager.ageGroupInfoList.find() { it.maxAge == 4 }?.fees = DataManager.schoolInstance.schoolFees?.find() { it.max_age == 4 }?.fees!!
        DataManager.ageGroupInfoList.find() { it.maxAge == 5 }?.fees = DataManager.schoolInstance.schoolFees?.find() { it.max_age == 5 }?.fees!!
        DataManager.ageGroupInfoList.find() { it.maxAge == 6 }?.fees = DataManager.schoolInstance.schoolFees?.find() { it.max_age == 6 }?.fees!!
        DataManager.ageGroupInfoList.find() { it.maxAge == 7 }?.fees = DataManager.schoolInstance.schoolFees?.find() { it.max_age == 7 }?.fees!!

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
