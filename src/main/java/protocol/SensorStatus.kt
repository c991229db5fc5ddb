package protocol

/**
 * One entry of SENSORS_STATUS: a sensor's id, its kind, and whether it is masked (off).
 */
data class SensorStatus(val id: Int, val type: String, val mask: Boolean)
