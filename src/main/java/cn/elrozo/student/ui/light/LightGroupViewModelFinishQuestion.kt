/*
 * Waits two seconds, then advances to the next question only if voiceToken still equals the given
 * token.
 */
package cn.elrozo.student.ui.light

import kotlinx.coroutines.delay

private suspend fun LightGroupViewModel.advanceAfterDelay(token: Int) {
    delay(2_000)
    if (token != voiceToken) return
    advanceToNextQuestion()
}
