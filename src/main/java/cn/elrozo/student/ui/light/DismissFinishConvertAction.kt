/*
 * Adapts a view model into a zero-argument function, and each call runs dismissFinishConvert on
 * it.
 */
package cn.elrozo.student.ui.light

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to LightGroupViewModel::dismissFinishConvert
private class DismissFinishConvertAction(viewModel: Any) :
    FunctionReferenceImpl(0, viewModel, LightGroupViewModel::class.java, "dismissFinishConvert", "dismissFinishConvert()V", 0),
    Function0<Any?> {
    override fun invoke(): Any? {
        // The receiver must be a LightGroupViewModel, or the cast throws ClassCastException.
        return (receiver as LightGroupViewModel).dismissFinishConvert()
    }
}
