package protocol

import app.map.SweepMap as MapGrid
import app.model.DeviceData
import app.model.EventType

/**
 * EXPLORE_MAP: the explore map (floor, walls), streamed while it changes (START_MQTT_UPDATE "e_map").
 */
class ExploreMap(val data: MapGrid) : DeviceData(EventType.EXPLORE_MAP)
