/*
 * Writes the Boolean into the enclosing produceState, so composables reading that state recompose.
 */
package cn.elrozo.student.ui

import androidx.compose.runtime.ProduceStateScope

internal fun ProduceStateScope<Boolean>.publishPersonalizedRecommendations(value: Boolean) {
    this.value = value
}
