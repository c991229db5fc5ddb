/*
 * Two vacuum models keyed by code, each with its own generation. size returns the code, and
 * fromCode returns null for an unknown code.
 */
package app.device

enum class VacuumVariant(val code: Int) : ModelSpec {
    BW_VC1(0x0100),
    BW_VC2(0x0110);

    override val size    get() = code
    override val cleaningType get() = ModelFamily.VACUUM

    val generation get() = when (this) {
        BW_VC1          -> Generation.GEN_ONE
        BW_VC2          -> Generation.GEN_ONE_S
    }

    companion object Lookup {
        fun fromCode(code: Int): VacuumVariant? =
            VacuumVariant.entries.firstOrNull { it.code == code }
    }
}
