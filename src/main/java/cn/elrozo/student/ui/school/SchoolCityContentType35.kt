package cn.elrozo.student.ui.school

import cn.elrozo.student.data.school.SchoolCity

// Maps a list index to the content type of the city at that index.
internal class SchoolCityContentType35(
    private val `$contentType`: (SchoolCity) -> Any?,
    private val `$items`: List<SchoolCity>,
    ) : (Int) -> Any? {

    /**
     * The index must lie within $items; a null from $contentType passes through.
     */
    override fun invoke(index: Int): Any? {
        return `$contentType`.invoke(`$items`[index])
    }
}
