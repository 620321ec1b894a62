/*
 * Fetches a field's answers, turning any thrown exception into a failed Result.
 */
package cn.elrozo.student.ui.light

private suspend fun LightGroupViewModel.loadAnswers(fieldId: String): Result<List<Int>> =
    runCatching { repository.answers(fieldId) }
