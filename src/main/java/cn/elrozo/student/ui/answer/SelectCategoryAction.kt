/*
 * Click callback that asks SkillsViewModel to select its category by id.
 */
package cn.elrozo.student.ui.answer

import cn.elrozo.student.data.theory.TheoryCategory

internal class SelectCategoryAction(
    private val skillsViewModel: SkillsViewModel,
    private val category: TheoryCategory
) : () -> Unit {
    override fun invoke() {
        skillsViewModel.selectCategory(category.id)
    }
}
