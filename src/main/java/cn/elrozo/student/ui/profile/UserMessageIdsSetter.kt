package cn.elrozo.student.ui.profile

import androidx.compose.runtime.ProduceStateScope

// Publishes the latest set of read message ids to the produced state.
internal suspend fun ProduceStateScope<Set<String>>.UserMessageIdsSetter(value: Set<String>) {
    // Each call replaces the whole set instead of merging into it.
    this.value = value
}
