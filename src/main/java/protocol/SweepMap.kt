package protocol

import app.map.SweepMap as MapGrid
import app.model.DeviceData
import app.model.EventType

/**
 * SWEEP_MAP: the coverage map of the current run, streamed while it changes (START_MQTT_UPDATE "s_map").
 */
class SweepMap(val data: MapGrid) : DeviceData(EventType.SWEEP_MAP)
