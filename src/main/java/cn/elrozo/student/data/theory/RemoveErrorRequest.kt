/*
 * Wraps a single li_id value, keeping the snake_case field name.
 */
package cn.elrozo.student.data.theory

data class RemoveErrorRequest(val li_id: String)
