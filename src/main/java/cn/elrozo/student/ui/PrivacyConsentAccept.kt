/*
 * Records acceptance of privacy consent through the consent store held by the app container.
 */
package cn.elrozo.student.ui

import cn.elrozo.student.core.di.AppContainer

private class PrivacyConsentAccept(
    private val container: AppContainer,
) {
    suspend operator fun invoke() {
        container.privacyConsentStore.accept()
    }
}
