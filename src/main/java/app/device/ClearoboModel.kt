/*
 * Describes the single Clearobo model as a vacuum-family ModelSpec whose size equals its code, and
 * maps a numeric code back to that model or null.
 */
package app.device

enum class ClearoboModel(val code: Int) : ModelSpec {
    CLEAROBO3(0x110);

    override val size: Int
        get() = code

    override val cleaningType: ModelFamily
        get() = ModelFamily.VACUUM

    val generation: Generation
        get() = Generation.GEN_ONE_S

    companion object ClearoboModelLookup {
        fun fromCode(value: Int): ClearoboModel? {
            return if (value != CLEAROBO3.code) null else CLEAROBO3
        }
    }
}
