package app.model

/**
 * Sweep pattern: HORIZONTAL goes in lanes one way, NET crosses the lanes a second time.
 */
enum class SweepDirection(private val value: Int) {
    HORIZONTAL(0),
    NET(1);

    fun value(): Int = value
}
