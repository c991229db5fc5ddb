/*
 * Enum with one model whose size is its code; fromCode returns null for an unknown code.
 */
package app.device

enum class BrVacuumType(val code: Int) : ModelSpec {
    BRVC2200RW1_L64(0x0110);

    override val size get() = code
    val generation   get() = Generation.GEN_ONE_S
    override val cleaningType get() = ModelFamily.VACUUM

    companion object Lookup {
        fun fromCode(code: Int) = entries.firstOrNull { it.code == code }
    }
}
