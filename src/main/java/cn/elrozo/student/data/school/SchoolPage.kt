/*
 * Holds one page of School items, with hasMore telling callers whether another page can be
 * requested.
 */
package cn.elrozo.student.data.school

data class SchoolPage(val items: List<School>, val hasMore: Boolean)
