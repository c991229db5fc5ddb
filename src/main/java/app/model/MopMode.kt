package app.model

/**
 * Water flow of the mop. NONE is vacuum only; INHERIT (smart areas only) means the area uses the
 * robot's own mop mode. The number is what the robot reads in SET_MOP_MODE.
 */
enum class MopMode(private val value: Int) {
    NONE(0),
    SLOW(1),
    NORMAL(2),
    FAST(3),
    MAX(4),
    INHERIT(-1);

    fun value(): Int = value
}
