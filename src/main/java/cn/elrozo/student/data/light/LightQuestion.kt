/*
 * Immutable question record in which every field except id and title has a default, with limiting
 * taken from LightGroupEngine.DEFAULT_LIMITING and answer empty.
 */
package cn.elrozo.student.data.light

data class LightQuestion(
    val id: String,
    val title: String,
    val tags: String = "",
    val skills: String = "",
    val sort: Int = 2,
    val limiting: Int = LightGroupEngine.DEFAULT_LIMITING,
    val alternationCountLimit: Int = 0,
    val answer: List<Int> = emptyList(),
    /** 已拼接媒体地址的语音 URL */
    val voiceUrl: String = "",
    /** 已拼接媒体地址的视频 URL */
    val videoUrl: String = "",
)
