/*
 * Holds a nullable status code and message, both defaulting to null.
 */
package cn.elrozo.student.data.theory

data class VipProgressMutationPayload(
    val status: Int? = null,
    val msg: String? = null,
)
