/*
 * Mutable checklist row whose fields all default to null, except is_heading, which starts at 0.
 */
package za.org.zalvatro.data.models

data class RegistrationChecklist(
    var id: Int? = null,
    var checklist_id: Int? = null,
    var checklist_name: String? = null,
    var school_id: Int? = null,
    var parent_id: Int? = null,
    var is_checked: Int? = null,
    var is_heading: Int? = 0
    )
