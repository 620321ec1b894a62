package cn.elrozo.student.data.school

/**
 * The form as typed; the repository validates it for its kind and trims it into a
 * SchoolLeadRequestDto. studyTypeId is required only for StudyDemand.
 */
data class SchoolLeadSubmission(
    val kind: SchoolLeadKind,
    val memberId: String,
    val phone: String,
    val name: String,
    val address: String,
    val city: String,
    val driverTypeId: String,
    val studyTypeId: Int?,
    val location: GeoPoint,
)
