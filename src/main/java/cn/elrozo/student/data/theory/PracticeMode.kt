/*
 * Maps each practice mode to its wire string, bookmark kind and API type number.
 */
package cn.elrozo.student.data.theory

enum class PracticeMode(val wireValue: String, internal val bookmarkKind: String, internal val apiType: Int) {
    Order("order", "", 3),
    Error("error", "error", 3),
    Favorite("favorite", "favorite", 3),
    Exam("exam", "", 4),
    Category("category", "", 3);

    companion object {
        /**
         * An unknown or null value falls back to Order.
         */
        fun fromWire(value: String?): PracticeMode = entries.firstOrNull { it.wireValue == value } ?: Order
    }
}
