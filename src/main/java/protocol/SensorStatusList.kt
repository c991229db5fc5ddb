package protocol

import app.model.DeviceData
import app.model.EventType

/**
 * SENSORS_STATUS: {"sensor_status": [{"id", "type", "mask"}, ...]}.
 */
class SensorStatusList(val sensors: List<SensorStatus>) : DeviceData(EventType.SENSORS_STATUS)
