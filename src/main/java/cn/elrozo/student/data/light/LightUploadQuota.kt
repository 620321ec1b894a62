/*
 * Upload quota snapshot whose defaults mean three allowed, none used; remaining is stored, not
 * computed.
 */
package cn.elrozo.student.data.light

data class LightUploadQuota(
    val limit: Int = 3,
    val used: Int = 0,
    val remaining: Int = 3,
    val blockedByJunk: Boolean = false,
    val junkStrikes: Int = 0,
    val myBankCount: Int = 0
)
