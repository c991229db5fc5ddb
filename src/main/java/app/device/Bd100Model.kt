/*
 * Declares the single BD100 model code, whose cleaning type is always SDP.
 */
package app.device

import app.device.ModelFamily as CleanMode

/** 设备型号枚举。 */
enum class Bd100Model(override val size: Int) : ModelSpec {
    BD100(0xBD10);

    override val cleaningType: CleanMode
        get() = CleanMode.SDP

    companion object
}
