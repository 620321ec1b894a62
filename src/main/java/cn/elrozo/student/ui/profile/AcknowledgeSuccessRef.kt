/*
 * Wraps a ClaimViewModel as a zero-argument function, so the success acknowledgement can be handed
 * over wherever a plain callback is expected.
 */
package cn.elrozo.student.ui.profile

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to ClaimViewModel.acknowledgeSuccess.
private class AcknowledgeSuccessRef(viewModel: Any?) : FunctionReferenceImpl(0, viewModel, ClaimViewModel::class.java, "acknowledgeSuccess", "acknowledgeSuccess()V", 0), Function0<Any?> {
    override fun invoke () {
         return invokeTarget()
    }

    /**
     * Casts the bound receiver, so any receiver other than a ClaimViewModel throws
     * ClassCastException.
     */
    fun invokeTarget () {
        (this.receiver as ClaimViewModel).acknowledgeSuccess()
    }
}
