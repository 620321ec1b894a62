/*
 * JSON body for deleteBank; field_id is 0 when not given.
 */
package cn.elrozo.student.data.light

data class LightDeleteBankRequest(
    val batch_id: Long,
    val field_id: Int = 0,
)
