package cn.elrozo.student.ui.school

import cn.elrozo.student.data.school.SchoolProvince

// Maps a list index to the key of the province at that index.
internal class SchoolProvinceKey31(
    private val `$key`: (SchoolProvince) -> Any,
    private val `$items`: List<SchoolProvince>,
    ) : (Int) -> Any {

    /**
     * The index must lie within $items, or the lookup throws.
     */
    override fun invoke(index: Int): Any {
        return `$key`.invoke(`$items`[index])
    }
}
