package cn.elrozo.student.data.user

/**
 * Body of the activation call; the property name is the serialized key.
 */
data class ActivationRequest(
    val code: String,
)
