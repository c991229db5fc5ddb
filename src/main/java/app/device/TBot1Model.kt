/*
 * Single-entry vacuum model with size code 512 and generation two; findBySize returns it for 512
 * and null for any other size.
 */
package app.device

enum class TBot1Model(override val size: Int) : ModelSpec {
    T_Bot1(512),
    ;

    override val cleaningType: ModelFamily get() = ModelFamily.VACUUM
    val sizeCode: Int get() = size
    val generation: Generation get() = Generation.GEN_TWO

    companion object Lookup {
        fun findBySize(s: Int): TBot1Model? = values().find { it.sizeCode == s }
    }
}
