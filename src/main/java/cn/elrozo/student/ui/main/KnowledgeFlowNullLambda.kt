/*
 * A function that ignores its argument and always returns null.
 */
package cn.elrozo.student.ui.main

private object KnowledgeFlowNullLambda : Function1<@ParameterName(name = "it") Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
