/*
 * Suspends while saving the personalized-recommendations choice, on or off, to the container's
 * privacy consent store.
 */
package cn.elrozo.student.ui

import cn.elrozo.student.core.di.AppContainer

internal suspend fun applyPersonalizedRecommendations(
    container: AppContainer,
    enabled: Boolean,
) {
    container.privacyConsentStore.setPersonalizedRecommendations(enabled)
}
