/*
 * Wraps a single optional notice under info, defaulting to null.
 */
package cn.elrozo.student.data.user

data class StudentNoticeDetailDto(val info: StudentNoticeDto? = null)
