package cn.elrozo.student.ui.school

// Default content type of the province list: none.
object SchoolProvinceNullKey31 : (Any?) -> Any? {
    /**
     * Ignores its argument and returns null for every item.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
