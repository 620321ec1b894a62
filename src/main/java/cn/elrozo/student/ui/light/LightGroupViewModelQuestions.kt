/*
 * Fetches questions for the field, passing 0 first, and wraps any thrown exception in a failed
 * Result instead of propagating it.
 */
package cn.elrozo.student.ui.light

import cn.elrozo.student.data.light.LightQuestion

internal suspend fun loadQuestionsResult(model: LightGroupViewModel, fieldId: String): Result<List<LightQuestion>> = runCatching { model.repository.questions(0, fieldId) }
