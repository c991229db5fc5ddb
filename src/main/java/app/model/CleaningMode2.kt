package app.model

/**
 * The last of sweeping or mopping the user chose on the device screen.
 */
enum class CleaningMode2 {
    MOP,
    SWEEP
}
