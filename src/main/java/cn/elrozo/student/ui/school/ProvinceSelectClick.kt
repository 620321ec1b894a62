/*
 * Click handler that asks the city view model to select the province it was built with, passing
 * that province's id.
 */
package cn.elrozo.student.ui.school

import cn.elrozo.student.data.school.SchoolProvince

internal class ProvinceSelectClick(private val cityViewModel: SchoolCityViewModel, private val province: SchoolProvince) : () -> Unit {
    override fun invoke() {
        cityViewModel.selectProvince(province.id)
    }
}
