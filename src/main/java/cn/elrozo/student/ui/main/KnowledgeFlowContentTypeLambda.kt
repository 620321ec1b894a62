/*
 * Turns a list index into a content type by applying the given function to the KnowledgeFlow at
 * that index.
 */
package cn.elrozo.student.ui.main

import cn.elrozo.student.data.knowledge.KnowledgeFlow

private class KnowledgeFlowContentTypeLambda(private val contentType: Function1<Any?, Any?>, private val items: List<@JvmSuppressWildcards KnowledgeFlow>) : Function1<@ParameterName(name = "index") Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
