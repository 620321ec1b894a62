/*
 * Turns a list index into an item key by applying the given key function to the KnowledgeNews at
 * that index.
 */
package cn.elrozo.student.ui.main

import cn.elrozo.student.data.knowledge.KnowledgeNews

private class KnowledgeNewsKeyLambda(private val key: Function1<Any?, Any>, private val items: List<@JvmSuppressWildcards KnowledgeNews>) : Function1<@ParameterName(name = "index") Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
