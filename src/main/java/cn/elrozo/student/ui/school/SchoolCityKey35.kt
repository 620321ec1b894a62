package cn.elrozo.student.ui.school

import cn.elrozo.student.data.school.SchoolCity

// Maps a list index to the key of the city at that index.
internal class SchoolCityKey35(
    private val `$key`: (SchoolCity) -> Any,
    private val `$items`: List<SchoolCity>,
    ) : (Int) -> Any {

    /**
     * The index must lie within $items, or the lookup throws.
     */
    override fun invoke(index: Int): Any {
        return `$key`.invoke(`$items`[index])
    }
}
