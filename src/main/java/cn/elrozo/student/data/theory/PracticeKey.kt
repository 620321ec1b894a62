/*
 * Validates a practice selection when it is built, then derives the API practice type, the local
 * type string, the server subject and the points per question.
 */
package cn.elrozo.student.data.theory

data class PracticeKey(
    val subject: String,
    val driver: String = "c",
    val categoryId: String = "0",
    val mode: PracticeMode = PracticeMode.Order,
    val apiTypeOverride: Int? = null
) {
    init {
        // Any failing check throws IllegalArgumentException, so an invalid key is never created.
        require(subject == "k1" || subject == "k4") { "theory subject must be k1 or k4" }
        require(driver in setOf("a", "b", "c", "e")) { "unsupported driver type" }
        require(apiTypeOverride == null || apiTypeOverride in setOf(1, 2, 3, 4, 5, 6, 9, 10)) {
            "unsupported theory practice type"
        }
    }

    val apiPracticeType: Int = apiTypeOverride ?: mode.apiType
    val localPracticeType: String = mode.wireValue
        .let { base -> if (apiTypeOverride != null) "$base-$apiPracticeType" else base }
    val serverSubject: String = "$driver$subject"
    /**
     * For example, subject k1 with driver e gives 2 points.
     */
    val pointsPerQuestion: Int = if (subject == "k1" && driver != "e") 1 else 2
}
