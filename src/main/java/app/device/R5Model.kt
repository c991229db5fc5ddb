/*
 * Lists two vacuum model codes, 0x200 and 0x201, both of generation GEN_TWO; findByCode compares
 * against size and returns null for any other code.
 */
package app.device

import app.device.ModelFamily as CleanMode
import app.device.Generation as ModelGeneration

/** 设备型号枚举。 */
enum class R5Model(override val size: Int) : ModelSpec {
    R5_BK(0x200),
    R5_BK_2(0x201);

    override val cleaningType: CleanMode
        get() = CleanMode.VACUUM

    val id: Int get() = size

    val generation: ModelGeneration
        get() = ModelGeneration.GEN_TWO

    companion object {
        fun findByCode(code: Int): R5Model? = values().firstOrNull { it.id == code }
    }
}
