/*
 * Turns a per-booking key function into an index-based one over the given list.
 */
package cn.elrozo.student.ui.booking

import cn.elrozo.student.data.booking.Booking

private class ItemKeyAt(
    private val key: (Booking) -> Any,
    private val items: List<Booking>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
