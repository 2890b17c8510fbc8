/*
 * Declares the staff operations a repository must offer, each scoped by a school id: listing,
 * enrolling, editing, attendance and exits. No method returns a value; each delivers its result,
 * or just completion, through its callback parameter.
 */
package za.org.zalvatro.data.repositories.StaffRepository

import za.org.zalvatro.data.models.Reason
import za.org.zalvatro.data.models.Staff
import za.org.zalvatro.data.models.StaffAttendance
import za.org.zalvatro.data.models.StaffAttendanceSummary
import za.org.zalvatro.data.models.StaffLeft

interface IStaffRepository {
    fun findStaffs(schoolId: Int, callback: (List<Staff>) -> Unit)
    /**
     * This is the only lookup whose callback accepts null, so callers must handle a staff member
     * that is not found.
     */
    fun getStaff(schoolId: Int, staffId: String, callback: (Staff?) -> Unit)
    fun enrolStaff(staff: Staff, schoolId: Int, callback: (Staff) -> Unit)
    fun editStaff(staff: Staff, schoolId: Int, callback: (Staff) -> Unit)
    fun recordStaffAttendance(data: List<StaffAttendance>, schoolId: Int, attendanceDate: String, callback: () -> Unit)
    fun getStaffExitReason(schoolId: Int, callback: (List<Reason>) -> Unit)
    fun markStaffLeft(schoolId: Int, staffId: String, staffLeft: List<StaffLeft>, callback: () -> Unit)
    fun markStaffAbsent(schoolId: Int, staffId: String, reason: String, attendanceDate: String, callback: () -> Unit)
    fun getStaffAttendance(schoolId: Int, fromDate: String, toDate: String, callback: (List<StaffAttendance>) -> Unit)
    fun getStaffAttendanceSummary(schoolId: Int, fromDate: String, toDate: String, callback: (List<StaffAttendanceSummary>) -> Unit)
    /**
     * Unlike every other staff-id parameter here, staffId may be null; only the name is required.
     */
    fun enrolStaffTemp(staffName: String, staffId: String?, schoolId: Int, callback: (Staff) -> Unit)
    /**
     * This and the modules variant deliver the percentage as a String, not a number.
     */
    fun fetchStaffAttendancePercentage(schoolId: Int, staffId: String, callback: (String) -> Unit)
    fun fetchStaffModulesAttendancePercentage(schoolId: Int, staffId: String, callback: (String) -> Unit)
}
