package cn.elrozo.student.data.theory

data class TheoryQuestionDto(
    val id: String? = null,
    val type: String? = null,
    val question: String? = null,
    val ans: String? = null,
    val a: String? = null,
    val b: String? = null,
    val c: String? = null,
    val d: String? = null,
    val img: String? = null,
    val exp: String? = null,
    val kws: String? = null,
    val kws_vo: String? = null
)
