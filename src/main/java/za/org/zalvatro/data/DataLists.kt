/*
 * Holds the reference lists delivered as one JSON object, which Gson maps through the
 * SerializedName keys onto typed lists of model objects. Every constructor parameter has a
 * default, so Kotlin emits a no-argument constructor that Gson can use. Any list whose key is
 * absent from the JSON therefore stays an empty ArrayList rather than null.
 */
package za.org.zalvatro.data

import com.google.gson.annotations.SerializedName

import za.org.zalvatro.data.models.AgeGroupInfo
import za.org.zalvatro.data.models.CalendarEvent
import za.org.zalvatro.data.models.City
import za.org.zalvatro.data.models.ClassInfo
import za.org.zalvatro.data.models.Country
import za.org.zalvatro.data.models.EmployeeType
import za.org.zalvatro.data.models.LearnerRelationship
import za.org.zalvatro.data.models.Province
import za.org.zalvatro.data.models.QualificationType
import za.org.zalvatro.data.models.RaceType
import za.org.zalvatro.data.models.Region
import za.org.zalvatro.data.models.StaffPosition
import za.org.zalvatro.data.models.StaffRelationship
import za.org.zalvatro.data.models.SystemEvent

/**
 * Several property names differ from their keys: country_of_birth fills countries,
 * system_event_types fills systemEvent, and system_events fills calendarEvents, so renaming a
 * property must keep its annotation. A key present with JSON null still overwrites the empty
 * default with null.
 */
data class DataLists (
    @SerializedName("age_groups")
    var ageGroups: List<AgeGroupInfo> = ArrayList(),
    @SerializedName("school_classes")
    var classes: List<ClassInfo> = ArrayList(),
    @SerializedName("cities")
    var cities: List<City> = ArrayList(),
    @SerializedName("employee_types")
    var employeeTypes: List<EmployeeType> = ArrayList(),
    @SerializedName("provinces")
    var provinces: List<Province> = ArrayList(),
    @SerializedName("qualification_types")
    var qualificationTypes: List<QualificationType> = ArrayList(),
    @SerializedName("regions")
    var regions: List<Region> = ArrayList(),
    @SerializedName("race_types")
    var raceTypes: List<RaceType> = ArrayList(),
    @SerializedName("staff_positions")
    var staffPositions: List<StaffPosition> = ArrayList(),
    @SerializedName("relationships_with_staff")
    var staffRelationships: List<StaffRelationship> = ArrayList(),
    @SerializedName("relationships_with_learner")
    var learnerRelationships: List<LearnerRelationship> = ArrayList(),
    @SerializedName("country_of_birth")
    var countries: List<Country> = ArrayList(),
    @SerializedName("salaries")
    var salaries: List<Salaries> = ArrayList(),
    @SerializedName("system_event_types")
    var systemEvent: List<SystemEvent> = ArrayList(),
    @SerializedName("system_events")
    var calendarEvents: List<CalendarEvent> = ArrayList()
)
