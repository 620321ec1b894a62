/*
 * Virtual light controls; beam flags are derived, dialLevel 1 meaning position and 2 near, so
 * other levels light neither.
 */
package cn.elrozo.student.data.light

data class VirtualLightHardwareState(
    val dialLevel: Int = 0,
    val highBeamMode: Int = 0,
    val hazardOn: Boolean = false,
    val turnSignal: Int = 0,
    val fogOn: Boolean = false,
    val alternationTriggered: Boolean = false
) {
    val isPositionOn: Boolean
        get() = dialLevel == 1

    val isNearOn: Boolean
        get() = dialLevel == 2

    /**
     * Any nonzero highBeamMode counts as far, regardless of dialLevel.
     */
    val isFarOn: Boolean
        get() = highBeamMode != 0
}
