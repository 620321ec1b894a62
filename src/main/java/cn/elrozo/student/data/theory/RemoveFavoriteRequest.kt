package cn.elrozo.student.data.theory

import com.google.gson.annotations.SerializedName

/**
 * The question id goes on the wire as li_id, the same key RemoveErrorRequest sends.
 */
data class RemoveFavoriteRequest(@SerializedName("li_id") val questionId: String)
