/*
 * Waits the time limit, then finishes the question only if voiceToken still matches token.
 */
package cn.elrozo.student.ui.light

import kotlinx.coroutines.delay

internal suspend fun LightGroupViewModel.countDownThenFinish(limitSeconds: Int, token: Int) {
    delay(limitSeconds * 1000L)
    if (token == voiceToken) finishQuestion()
}
