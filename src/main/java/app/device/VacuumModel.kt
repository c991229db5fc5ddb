package app.device

/**
 * Concrete vacuum models.
 *
 * All vacuum models belong to the Gen 2 generation; the variants only differ by
 * advertised power.
 */
enum class VacuumModel(val power: Int) : ModelSpec {

    /**
     * Keep each power unique: Factory.fromPower returns the first entry in declaration order whose
     * power matches.
     */
    KA300(560),
    KA200_PRO(528);

    override val size: Int get() = power

    override val cleaningType: ModelFamily get() = ModelFamily.VACUUM

    val generation: Generation get() = Generation.GEN_TWO

    companion object Factory {
        /**
         * Resolves a variant by advertised power. Returns `null` if unrecognized.
         */
        fun fromPower(power: Int): VacuumModel? =
            entries.firstOrNull { it.power == power }
    }
}
