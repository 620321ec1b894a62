/*
 * Lists the school ordering choices, each pairing an integer code (0 to 3, in declaration order)
 * with a display label.
 */
package cn.elrozo.student.data.school

enum class SchoolSort(val apiValue: Int, val label: String) {
    Overall(0, "综合"),
    Distance(1, "距离"),
    Price(2, "价格"),
    Reputation(3, "排名口碑"),
}
