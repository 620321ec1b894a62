package cn.elrozo.student.data.theory

/**
 * Forms the POST body of submitExamScore, where type_id is 1 unless the caller passes another
 * value.
 */
data class SubmitExamScoreRequest(
    val scores: Int,
    val km: String,
    val span: Long,
    val city_id: String,
    val type_id: Int = 1,
)
