/*
 * Converts a raw theory question into the domain model. It throws ApiException with code -1 when
 * the id, text, type, options or answers are blank or unreadable, and the first failed check
 * decides the message.
 */
@file:JvmName("TheoryQuestionKt")

package cn.elrozo.student.data.theory

import cn.elrozo.student.data.network.ApiException

fun TheoryQuestionDto.toDomain(): TheoryQuestion {
    val questionId = id.orEmpty()
    if (questionId.isBlank()) throw ApiException(-1, "题目缺少 id")
    val questionText = question.orEmpty()
    if (questionText.isBlank()) throw ApiException(-1, "题目内容为空")
    // The type arrives as a string, so a non-numeric or unlisted code such as "4" throws rather
    // than falling back to a default.
    val questionType = when (type?.toIntOrNull()) {
        1 -> QuestionType.Judgment
        2 -> QuestionType.Single
        3 -> QuestionType.Multiple
        else -> throw ApiException(-1, "未知题型：${type.orEmpty()}")
    }
    // Letters follow position, so a blank b with a filled c yields options A and C.
    val options = listOf(a, b, c, d).mapIndexedNotNull { index, value ->
        value?.takeIf(String::isNotBlank)?.let { QuestionOption(('A' + index).toString(), it) }
    }
    // Answers may be given as digits 1-4 or as letters A-D; digits are mapped to letters.
    val answers = ans.orEmpty().uppercase().mapNotNull {
        // For example, '3' gives 3 + 64 = 67, which is 'C'. Other characters such as separators
        // are dropped, and toSet merges duplicates.
        when (it) {
            in '1'..'4' -> (it.digitToInt() + 64).toChar().toString()
            in 'A'..'D' -> it.toString()
            else -> null
        }
    }.toSet()
    if (options.isEmpty() || answers.isEmpty()) throw ApiException(-1, "题目选项或答案为空")
    return TheoryQuestion(
        id = questionId,
        type = questionType,
        text = questionText,
        options = options,
        correctOptions = answers,
        imageUrl = img.orEmpty(),
        explanation = exp.orEmpty(),
        keywords = kws.orEmpty(),
        keywordAudioUrl = kws_vo.orEmpty()
    )
}
