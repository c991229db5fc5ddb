package protocol

import app.map.SweepMap as MapGrid
import app.model.DeviceData
import app.model.EventType

/**
 * ENTIRE_SWEEP_MAP: the whole coverage map, sent on ENTIRE_MAP.
 */
class EntireSweepMap(val data: MapGrid) : DeviceData(EventType.ENTIRE_SWEEP_MAP)
