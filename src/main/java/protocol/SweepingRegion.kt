package protocol

import app.model.DeviceData
import app.model.EventType
import org.json.JSONArray

/**
 * SWEEPING_REGION: the regions of the running region sweep, [{"id", "number"}, ...] as
 * START_SWEEP_REGION sends them; empty when no region sweep runs.
 */
class SweepingRegion(val regions: Map<Int, Int>) : DeviceData(EventType.SWEEPING_REGION) {
    companion object {
        fun parse(array: JSONArray): SweepingRegion = SweepingRegion(array.toAreaCounts())
    }
}
