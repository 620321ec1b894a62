/*
 * Defines the contract for reading, saving and clearing the persisted login session.
 */
package cn.elrozo.student.data.session

import kotlinx.coroutines.flow.Flow

interface SessionStore {
    val session: Flow<AuthSession?>

    suspend fun current(): AuthSession?

    suspend fun save(session: AuthSession)

    suspend fun clear()
}
