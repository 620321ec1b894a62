/*
 * Carries a judge status together with the answer text and the picked text.
 */
package cn.elrozo.student.ui.light

import cn.elrozo.student.data.light.LightJudgeStatus

data class LightResultPopupState(
    val status: LightJudgeStatus,
    val answerText: String,
    val pickedText: String,
)
