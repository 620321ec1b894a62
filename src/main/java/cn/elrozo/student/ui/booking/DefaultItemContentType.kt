package cn.elrozo.student.ui.booking

/**
 * A content-type function that returns null for every item, whatever it is.
 */
public object DefaultItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
