/*
 * Wraps an optional list of notices under data, defaulting to null.
 */
package cn.elrozo.student.data.user

data class StudentNoticeListDto(val data: List<StudentNoticeDto>? = null)
