/*
 * Packs the scope, state holders, repository, profile and context into a () -> Unit object, so a
 * click handler can be passed around without arguments. Calling it hands every captured value to
 * the package-level openCityPicker function, which does the work. The MutableState holders are
 * shared with the screen, so writes made by openCityPicker show up there. profile and
 * fallbackCityId are fixed at construction, so a changed profile needs a new instance.
 */
package cn.elrozo.student.ui.profile

import android.content.Context

import androidx.compose.runtime.MutableState

import cn.elrozo.student.data.school.SchoolProvince
import cn.elrozo.student.data.school.SchoolRepository

import kotlinx.coroutines.CoroutineScope

/** Callback that opens the city picker with the captured screen state. */
internal class OpenCityPicker(
    private val scope: CoroutineScope,
    private val pickerLoadingDelegate: MutableState<Boolean>,
    private val pickerWorkingDelegate: MutableState<Boolean>,
    private val pickerDelegate: MutableState<ProfilePicker?>,
    private val schoolRepository: SchoolRepository,
    private val profile: UserProfile,
    private val provincesDelegate: MutableState<List<SchoolProvince>>,
    private val fallbackCityId: String,
    private val selectedProvinceIdDelegate: MutableState<String>,
    private val selectedCityIdDelegate: MutableState<String>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // Arguments are positional; the two Boolean states and the two String selection states
        // would compile if swapped, so their order must match the function's parameters.
        cn.elrozo.student.ui.profile.openCityPicker(
            scope,
            pickerLoadingDelegate,
            pickerWorkingDelegate,
            pickerDelegate,
            schoolRepository,
            profile,
            provincesDelegate,
            fallbackCityId,
            selectedProvinceIdDelegate,
            selectedCityIdDelegate,
            context,
        )
    }
}
