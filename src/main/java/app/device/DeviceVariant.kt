/*
 * Defines three vacuum variants, each tied to an integer code that serves as both its raw code and
 * its size, with a lookup by code.
 */
package app.device

enum class DeviceVariant(private val code: Int) : ModelSpec {

    T3(512),

    T1(513),

    T2(514);

    override val cleaningType get() = ModelFamily.VACUUM

    override val size get() = code

    fun getRawCode() = code

    val generation get() = Generation.GEN_TWO

    companion object {

        fun findByCode(code: Int): DeviceVariant? {
            return values().find { it.getRawCode() == code }
        }
    }
}
