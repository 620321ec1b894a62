/*
 * Adapts an ExamIntroViewModel's clearMessage into a no-argument function value that carries its
 * name and signature.
 */
package cn.elrozo.student.ui.answer

import kotlin.jvm.internal.FunctionReferenceImpl

private class ClearMessageFunction(private val viewModel: ExamIntroViewModel) : FunctionReferenceImpl(0, viewModel, ExamIntroViewModel::class.java, "clearMessage", "clearMessage()V", 0), Function0<Any?> {
    override fun invoke(): Any? = viewModel.clearMessage()
}
