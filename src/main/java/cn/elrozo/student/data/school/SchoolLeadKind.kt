/*
 * Gives each lead form kind a fixed integer formType: FreeTrial 1, FindSchool 2, StudyDemand 3.
 */
package cn.elrozo.student.data.school

enum class SchoolLeadKind(val formType: Int) {
    FreeTrial(1),
    FindSchool(2),
    StudyDemand(3),
}
