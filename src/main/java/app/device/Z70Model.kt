/*
 * Single-entry vacuum model with size code 512 and generation two; findBySize(512) returns Z70,
 * and any other size returns null.
 */
package app.device

enum class Z70Model(override val size: Int) : ModelSpec {
    Z70(512),
    ;

    override val cleaningType: ModelFamily get() = ModelFamily.VACUUM
    val sizeCode: Int get() = size
    val generation: Generation get() = Generation.GEN_TWO

    companion object Lookup {
        fun findBySize(s: Int): Z70Model? = values().find { it.sizeCode == s }
    }
}
