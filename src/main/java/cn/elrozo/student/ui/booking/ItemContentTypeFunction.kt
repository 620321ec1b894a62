package cn.elrozo.student.ui.booking

/**
 * Adapts a per-item content-type function into a lookup by index over a fixed item list.
 */
public class ItemContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
