/*
 * Suspends while clearing the session store, exactly as clearSessionFromNavigation does.
 */
package cn.elrozo.student.ui

import cn.elrozo.student.core.di.AppContainer

internal suspend fun clearSessionOnOpenLogin(container: AppContainer) {
    container.sessionStore.clear()
}
