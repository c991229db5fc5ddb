package protocol

import app.map.SweepMap as MapGrid
import app.model.DeviceData
import app.model.EventType

/**
 * ENTIRE_EXPLORE_MAP: the whole explore map, sent on ENTIRE_MAP.
 */
class EntireExploreMap(val data: MapGrid) : DeviceData(EventType.ENTIRE_EXPLORE_MAP)
