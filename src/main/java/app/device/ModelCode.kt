/*
 * Lists vacuum models with an integer code that doubles as the ModelSpec size, and sorts each
 * model into first, first-S or second generation.
 */
package app.device

enum class ModelCode(private val code: Int) : ModelSpec{
  LBPVCN1(258),
  LBPVCN1_JDJX(272),
  LBPVEN1(288),
  LBPVEU1(304),
  LBPVCN1S(263),
  LBPVCN2(512),
  LBPVEN2(528),
  LBPVEU2(544),
  LBPVCN2C(524),
  LBPVCN2D(525);

  companion object {
    fun fromCode(int: Int): ModelCode? {
      // Scans every entry in order, and an unknown code gives null rather than an exception.
      return values().firstOrNull { it.codeValue() == int }
    }
  }

  override val size: Int
    get() = code

  override val cleaningType: ModelFamily
    get() = ModelFamily.VACUUM
  
  val generation: Generation
    get() = when(this) {
      LBPVCN1,
      LBPVCN1_JDJX,
      LBPVEN1,
      LBPVEU1 -> Generation.GEN_ONE
      LBPVCN1S -> Generation.GEN_ONE_S
      LBPVCN2,
      LBPVEN2,
      LBPVEU2,
      LBPVCN2C,
      LBPVCN2D -> Generation.GEN_TWO
    }

  fun codeValue(): Int  = code
}
