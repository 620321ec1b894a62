package cn.elrozo.student.ui.booking

/**
 * Adapts a per-item key function into a key lookup by index over the items.
 */
public class ItemKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
