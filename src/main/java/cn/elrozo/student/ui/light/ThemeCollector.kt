/*
 * Copies each emitted theme into the view model's state, so collecting a theme flow with it keeps
 * that state current.
 */
package cn.elrozo.student.ui.light

import cn.elrozo.student.data.light.LightGroupTheme
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class ThemeCollector(private val viewModel: LightGroupViewModel) :
    FlowCollector<LightGroupTheme> {
    override suspend fun emit(value: LightGroupTheme) {
        // update reapplies the copy if the state changed concurrently, so other fields are not
        // lost.
        viewModel.mutableState.update { it.copy(theme = value) }
    }
}
