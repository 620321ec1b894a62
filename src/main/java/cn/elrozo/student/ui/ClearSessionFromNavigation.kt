/*
 * Suspends until the container's session store has been cleared.
 */
package cn.elrozo.student.ui

import cn.elrozo.student.core.di.AppContainer

internal suspend fun clearSessionFromNavigation(container: AppContainer) {
    container.sessionStore.clear()
}
