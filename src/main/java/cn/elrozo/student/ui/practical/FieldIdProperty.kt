/*
 * Maps a PracticalField to its id string as a reusable function object.
 */
package cn.elrozo.student.ui.practical

import cn.elrozo.student.data.practical.PracticalField

private object FieldIdProperty : (PracticalField) -> String {
    override fun invoke(field: PracticalField): String = field.id
}
