/*
 * Exposes KnowledgeFlow's id as a property reference; get casts its receiver, so a
 * non-KnowledgeFlow argument throws ClassCastException.
 */
package cn.elrozo.student.ui.main

import cn.elrozo.student.data.knowledge.KnowledgeFlow
import kotlin.jvm.internal.PropertyReference1Impl

private object KnowledgeFlowIdReference : PropertyReference1Impl(KnowledgeFlow::class.java, "id", "getId()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as KnowledgeFlow).id
    }
}
