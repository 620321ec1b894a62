/*
 * Maps each judge verdict to an integer code; Correct uses 4.
 */
package cn.elrozo.student.data.light

enum class LightJudgeStatus(val code: Int) {
    Idle(0),
    Wrong(1),
    Timeout(2),
    Correct(4),
}
