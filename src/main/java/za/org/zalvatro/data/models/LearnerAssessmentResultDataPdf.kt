/*
 * Holds a list of assessment responses under one read-only property.
 */
package za.org.zalvatro.data.models

class LearnerAssessmentResultDataPdf(list: List<AssessmentResponse>) {
    val assessmentResponseList: List<AssessmentResponse> = list
}
