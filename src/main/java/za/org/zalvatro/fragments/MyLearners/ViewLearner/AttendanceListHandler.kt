/*
 * Stores a fetched attendance list in DataManager, then opens ViewAttendanceFragment on the home
 * screen. If homeScreen is null, the list is still stored but no page opens.
 */
package za.org.zalvatro.fragments.MyLearners.ViewLearner

import za.org.zalvatro.activity.HomeScreen
import za.org.zalvatro.data.DataManager
import za.org.zalvatro.data.models.LearnerAttendance

object AttendanceListHandler : (List<LearnerAttendance>) -> Unit {
    override fun invoke(data: List<LearnerAttendance>) {

        DataManager.learnerAttendanceList = data.toMutableList()
        HomeScreen.homeScreen?.loadPage(ViewAttendanceFragment())
    }
}
