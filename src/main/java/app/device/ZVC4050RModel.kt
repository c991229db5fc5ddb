/*
 * Single-entry vacuum model with size code 512 and generation two; findBySize maps 512 to ZVC4050R
 * and every other size to null.
 */
package app.device

enum class ZVC4050RModel(override val size: Int) : ModelSpec {
    ZVC4050R(512),
    ;

    override val cleaningType: ModelFamily get() = ModelFamily.VACUUM
    val sizeCode: Int get() = size
    val generation: Generation get() = Generation.GEN_TWO

    companion object Lookup {
        fun findBySize(s: Int): ZVC4050RModel? = values().find { it.sizeCode == s }
    }
}
