package app.model

/**
 * Suction level. The number is what the robot reads in SET_SWEEP_FAN_MODE; INHERIT (smart areas
 * only) means the area uses the robot's own fan mode.
 */
enum class FanMode(private val value: Int) {
    SILENCE(1),
    NORMAL(2),
    HIGH(3),
    FULL(4),
    INHERIT(-1);

    fun value(): Int = value
}
