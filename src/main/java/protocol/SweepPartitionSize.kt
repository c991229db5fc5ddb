package protocol

import app.model.DeviceData
import app.model.EventType
import org.json.JSONObject

/**
 * SWEEP_PARTITION_SIZE: {"celldecom_distance": metres}, the cell size the robot splits a large
 * room into.
 */
class SweepPartitionSize(val size: Float) : DeviceData(EventType.SWEEP_PARTITION_SIZE) {
    companion object {
        fun parse(obj: JSONObject): SweepPartitionSize? = SweepPartitionSize(obj.getDouble("celldecom_distance").toFloat())
    }
}
