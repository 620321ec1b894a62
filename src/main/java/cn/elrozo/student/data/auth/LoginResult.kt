/*
 * Pairs the AuthSession from a login with the needsStudyProfile flag for callers.
 */
package cn.elrozo.student.data.auth

import cn.elrozo.student.data.session.AuthSession

data class LoginResult(
    val session: AuthSession,
    val needsStudyProfile: Boolean
)
