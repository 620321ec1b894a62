/*
 * Exposes reading a coach's id as a plain function value.
 */
package cn.elrozo.student.ui.booking

import cn.elrozo.student.data.booking.BookingCoach

internal object CoachIdGetter : Function1<BookingCoach, String> {
    override fun invoke(coach: BookingCoach): String = coach.id
}
