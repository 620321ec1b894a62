package cn.elrozo.student.ui.school

import cn.elrozo.student.data.school.SchoolProvince

// Maps a list index to the content type of the province at that index.
internal class SchoolProvinceContentType31(
    private val `$contentType`: (SchoolProvince) -> Any?,
    private val `$items`: List<SchoolProvince>,
    ) : (Int) -> Any? {

    /**
     * The index must lie within $items; a null from $contentType is passed through as is.
     */
    override fun invoke(index: Int): Any? {
        return `$contentType`.invoke(`$items`[index])
    }
}
