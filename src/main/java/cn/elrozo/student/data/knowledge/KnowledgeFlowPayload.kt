/*
 * Flow response body, where the total count is a string and both fields default to null.
 */
package cn.elrozo.student.data.knowledge

data class KnowledgeFlowPayload(
    val count: String? = null,
    val list: List<KnowledgeFlowDto>? = null,
)
