/*
 * Clears the stored auth session through the container's session store, as a suspending call.
 */
package cn.elrozo.student.ui

import cn.elrozo.student.core.di.AppContainer

private class SessionClearOne(
    private val container: AppContainer,
) {
    suspend operator fun invoke() {
        container.sessionStore.clear()
    }
}
