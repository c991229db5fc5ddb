package app.alexa

/**
 * The unit areas are shown in.
 */
enum class AreaUnit {
    UNIT_METER,
    UNIT_FEET
}
