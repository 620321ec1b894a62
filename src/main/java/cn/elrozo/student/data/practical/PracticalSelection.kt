/*
 * Holds the user's practical-training choices: city, study subject, driver, a chosen field each
 * for k2 and k3, and the miji popup counters. Its defaults come from PracticalSelectionStore.
 */
package cn.elrozo.student.data.practical

data class PracticalSelection(
    val cityId: String = PracticalSelectionStore.DEFAULT_CITY_ID,
    val cityName: String = PracticalSelectionStore.DEFAULT_CITY_NAME,
    val studySubject: String = PracticalSelectionStore.DEFAULT_SUBJECT,
    val driver: String = PracticalSelectionStore.DEFAULT_DRIVER,
    val k2Field: PracticalField? = null,
    val k3Field: PracticalField? = null,
    val mijiPopupShownCount: Int = 0,
    val mijiPopupLastShownDay: String = "",
) {
    /**
     * Any subject other than k2 or k3 yields null.
     */
    fun field(subject: String): PracticalField? = when (subject) {
        "k2" -> k2Field
        "k3" -> k3Field
        else -> null
    }

    fun shouldShowMijiPopup(
        todayKey: String,
        hasLockedMiji: Boolean,
        fieldPickerOpen: Boolean,
        suppressedThisSession: Boolean,
    ): Boolean {
        if (!hasLockedMiji || fieldPickerOpen || suppressedThisSession) return false
        // After three showings the popup never appears again, whatever the day.
        if (mijiPopupShownCount >= MIJI_POPUP_MAX_COUNT) return false
        val todayKeyTrimmed = todayKey.trim()
        if (todayKeyTrimmed.isBlank()) return false
        // Day keys are compared as strings, so they must sort lexically by date. An empty last day
        // means the popup was never shown, so the first eligible call returns true.
        return mijiPopupLastShownDay.isBlank() || mijiPopupLastShownDay < todayKeyTrimmed
    }

    companion object {
        const val MIJI_POPUP_MAX_COUNT = 3
    }
}
