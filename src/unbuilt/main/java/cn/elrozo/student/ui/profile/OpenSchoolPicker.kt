/*
 * Packs the screen's school-picker state and dependencies into a () -> Unit object for use as a
 * click handler. Calling it forwards the captured values to the package-level openSchoolPicker
 * function, which does the work. The MutableState holders are shared with the screen, while
 * profile and fallbackCityId are fixed when the object is built.
 */
package cn.elrozo.student.ui.profile

import android.content.Context

import androidx.compose.runtime.MutableState

import cn.elrozo.student.data.school.SchoolBinding
import cn.elrozo.student.data.school.SchoolRepository

import kotlinx.coroutines.CoroutineScope

/** Callback that opens the driving school picker with the captured screen state. */
internal class OpenSchoolPicker(
    private val profile: UserProfile,
    private val context: Context,
    private val scope: CoroutineScope,
    private val pickerLoadingDelegate: MutableState<Boolean>,
    private val pickerWorkingDelegate: MutableState<Boolean>,
    private val fallbackCityId: String,
    private val pickerDelegate: MutableState<ProfilePicker?>,
    private val schoolsDelegate: MutableState<List<SchoolBinding>>,
    private val schoolRepository: SchoolRepository,
    private val selectedSchoolIdDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // pickerLoadingDelegate and pickerWorkingDelegate share a type, so swapping them would
        // compile; this order also differs from OpenCityPicker's call.
        cn.elrozo.student.ui.profile.openSchoolPicker(
            profile,
            context,
            scope,
            pickerLoadingDelegate,
            pickerWorkingDelegate,
            fallbackCityId,
            pickerDelegate,
            schoolsDelegate,
            schoolRepository,
            selectedSchoolIdDelegate,
        )
    }
}
