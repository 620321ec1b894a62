/*
 * Adapts a Compose ProduceStateScope into a suspend function value, so code expecting a selection
 * callback can feed the produced state directly.
 */
package cn.elrozo.student.ui.school

import androidx.compose.runtime.ProduceStateScope
import cn.elrozo.student.data.practical.PracticalSelection

// Writes every received selection into the produced state.
internal class SchoolCitySelectionProducer(
    private val produceScope: ProduceStateScope<PracticalSelection>,
) : suspend (PracticalSelection) -> Unit {

    override suspend fun invoke(value: PracticalSelection) {
        this.produceScope.value = value
    }
}
