package app.model

/**
 * Base of every report a robot sends (battery, pose, maps, modes, ...). Listeners switch on
 * [type] and then cast to the report's own class.
 */
abstract class DeviceData(val type: EventType)
