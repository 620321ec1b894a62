/*
 * Maps the wire strings "jj" and "jc" to kinds; fromWire returns Project for null or any unknown
 * string, e.g. "xx".
 */
package cn.elrozo.student.data.practical

enum class PracticalCatalogKind(val wireValue: String) {
    Project("jj"),
    Basic("jc"),
    ;

    companion object {
        fun fromWire(value: String?): PracticalCatalogKind = entries.firstOrNull { it.wireValue == value } ?: Project
    }
}
