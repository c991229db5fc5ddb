/*
 * Declares a single vacuum model, S8, with code 0x200 and generation GEN_TWO; findByCode returns
 * it for 0x200 and null otherwise.
 */
package app.device

import app.device.ModelFamily as CleanMode
import app.device.Generation as ModelGeneration

/** 设备型号枚举。 */
enum class S8Model(override val size: Int) : ModelSpec {
    S8(0x200);

    override val cleaningType: CleanMode
        get() = CleanMode.VACUUM

    val id: Int get() = size

    val generation: ModelGeneration
        get() = ModelGeneration.GEN_TWO

    companion object {
        fun findByCode(code: Int): S8Model? = values().firstOrNull { it.id == code }
    }
}
