/*
 * Turns a per-booking content type function into an index-based lookup over a fixed list; an
 * out-of-range index throws.
 */
package cn.elrozo.student.ui.booking

import cn.elrozo.student.data.booking.Booking

private class ContentTypeAt(
    private val contentType: (Booking) -> Any?,
    private val items: List<Booking>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
