/*
 * Declares the single FM350 model code, a vacuum, for the FMART vendor's catalog group.
 */
package app.device

import app.device.ModelFamily as CleanMode

/** 设备型号枚举。 */
enum class FmartModel(override val size: Int) : ModelSpec {
    FM350(0x15E);

    override val cleaningType: CleanMode
        get() = CleanMode.VACUUM

    companion object
}
