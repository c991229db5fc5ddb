package protocol

/**
 * "add_mode" of START_DRAWING_SWEEP: REPLACE starts a new drawing, APPEND adds the tracks to the
 * drawing the robot already has.
 */
enum class AddMode(private val value: Int) {
    REPLACE(0),
    APPEND(1);

    fun value(): Int = value
}
