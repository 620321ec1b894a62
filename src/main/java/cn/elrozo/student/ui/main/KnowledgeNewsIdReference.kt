/*
 * Exposes KnowledgeNews's id as a property reference; get casts its receiver, so a
 * non-KnowledgeNews argument throws ClassCastException.
 */
package cn.elrozo.student.ui.main

import cn.elrozo.student.data.knowledge.KnowledgeNews
import kotlin.jvm.internal.PropertyReference1Impl

private object KnowledgeNewsIdReference : PropertyReference1Impl(KnowledgeNews::class.java, "id", "getId()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as KnowledgeNews).id
    }
}
