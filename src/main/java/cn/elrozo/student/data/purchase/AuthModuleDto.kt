package cn.elrozo.student.data.purchase

/** v3/my/auth-list 返回的模块权益项 */
data class AuthModuleDto(val mod_id: Int? = null)
