/*
 * Lists two vacuum model codes. generation maps IQ500 to GEN_ONE_S and IQ600 to GEN_TWO, and
 * findByCode resolves a raw code against size, returning null when nothing matches.
 */
package app.device

import app.device.ModelFamily as CleanMode
import app.device.Generation as ModelGeneration

/** 设备型号枚举。 */
enum class IqModel(override val size: Int) : ModelSpec {
    IQ500(0x110),
    IQ600(0x200);

    override val cleaningType: CleanMode
        get() = CleanMode.VACUUM

    val id: Int get() = size

    val generation: ModelGeneration
        get() = when (this) {
            IQ500 -> ModelGeneration.GEN_ONE_S
            IQ600 -> ModelGeneration.GEN_TWO
        }

    companion object {
        fun findByCode(code: Int): IqModel? = values().firstOrNull { it.id == code }
    }
}
