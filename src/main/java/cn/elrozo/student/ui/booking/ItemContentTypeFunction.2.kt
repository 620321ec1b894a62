package cn.elrozo.student.ui.booking

class ItemContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * The content type comes from the item at the index, not from the index itself.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
