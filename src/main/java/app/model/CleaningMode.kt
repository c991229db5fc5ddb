package app.model

/**
 * How a smart area is cleaned: vacuum only, or mop and vacuum.
 */
enum class CleaningMode {
    VACUUM_MODE,
    MOP_AND_VACUUM
}
