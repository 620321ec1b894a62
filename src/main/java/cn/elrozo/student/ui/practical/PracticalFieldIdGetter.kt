/*
 * Function object that returns a practical field's id, in a form that fits where a key function is
 * expected.
 */
package cn.elrozo.student.ui.practical

import cn.elrozo.student.data.practical.PracticalField

private object PracticalFieldIdGetter : (PracticalField) -> String {
    override fun invoke(field: PracticalField): String = field.id
}
