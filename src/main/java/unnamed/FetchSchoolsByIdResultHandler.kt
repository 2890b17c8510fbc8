/*
 * Stores a fetched school in the shared DataManager.schoolInstance and rebinds the fragment's
 * controls on the UI thread; a null school shows the offline confirmation instead.
 */
package unnamed

import za.org.zalvatro.common.android.showOfflineConfirmation
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.School

class FetchSchoolsByIdResultHandler(private val action: FetchSchoolsByIdAction) : (School?) -> Unit
{
    override fun invoke(school: School?)
    {
        if (school == null)
        {
            action.fragment.activity?.showOfflineConfirmation()

            return
        }

        DataManager.schoolInstance = school

        action.fragment.activity?.runOnUiThread()
        {
            action.fragment.bindControls()
        }
    }
}
