/*
 * Applies the city or school chosen in the profile picker, and only then closes the picker. The
 * City branch saves the city through UserRepository and then in PracticalSelectionStore. The
 * School branch needs a current session, binds the school, and saves the updated session.
 * runCatching turns any thrown error into either a success toast or a failure message, and
 * pickerWorkingDelegate is reset on every path.
 */
package cn.elrozo.student.ui.profile

import android.content.Context
import android.widget.Toast
import kotlin.coroutines.cancellation.CancellationException

import androidx.compose.runtime.MutableState

import cn.elrozo.student.data.practical.PracticalSelectionStore
import cn.elrozo.student.data.school.SchoolBinding
import cn.elrozo.student.data.school.SchoolCity
import cn.elrozo.student.data.school.SchoolRepository
import cn.elrozo.student.data.session.SessionStore
import cn.elrozo.student.data.session.withBoundSchool
import cn.elrozo.student.data.user.UserRepository

/** Saves the city or school chosen in the picker, then closes the picker and reports the outcome. */
internal class ApplyPickerSelection(
    private val pickerType: ProfilePicker,
    private val selectedCity: SchoolCity?,
    private val repository: UserRepository,
    private val selectionStore: PracticalSelectionStore,
    private val selectedSchool: SchoolBinding?,
    private val sessionStore: SessionStore,
    private val schoolRepository: SchoolRepository,
    private val context: Context,
    private val pickerDelegate: MutableState<ProfilePicker?>,
    private val pickerWorkingDelegate: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        runCatching {
            when (pickerType) {
                ProfilePicker.City -> {
                    // error() throws IllegalStateException, which runCatching catches, so a
                    // missing selection goes to onFailure and is not thrown out of invoke.
                    val city = selectedCity ?: error("请选择城市")
                    repository.updateCity(city.id, city.name)
                    // The local selection changes only after updateCity returns; if that call
                    // throws, selectionStore is not touched.
                    selectionStore.selectCity(city.id, city.name)
                    "城市修改成功"
                }
                ProfilePicker.School -> {
                    val school = selectedSchool ?: error("请选择驾校")
                    // The session is checked before bindSchool, so no binding request is sent
                    // while logged out.
                    val session = sessionStore.current() ?: error("请先登录")
                    schoolRepository.bindSchool(school.id)
                    sessionStore.save(session.withBoundSchool(school.id, school.name))
                    "绑定驾校成功"
                }
            }
        }.onSuccess { message ->
            pickerDelegate.value = null
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }.onFailure { error ->
            if (error is CancellationException) {
                // runCatching also catches coroutine cancellation; the flag is reset here because
                // rethrowing skips the final reset below.
                pickerWorkingDelegate.value = false
                throw error
            }
            // The fallback failure text is chosen by pickerType, one text for City and one for
            // School.
            showError(context, error, if (pickerType == ProfilePicker.City) "城市修改失败" else "绑定驾校失败")
        }
        pickerWorkingDelegate.value = false
    }
}
