package app.model

/**
 * The robot's do-not-disturb setting as the device screen shows it: off, on but outside its time
 * window, or on and inside it.
 */
enum class DndState {
    OFF,
    ON_BUT_OUT_OF_TIME,
    ON_AND_IN_TIME
}
