package protocol

import app.map.PhysicalPosition
import app.model.DeviceData
import app.model.EventType
import org.json.JSONArray

/**
 * VIRTUAL_WALLS: every wall the robot keeps, [[[sx, sy], [ex, ey]], ...] as UPDATE_VIRTUAL_WALL
 * sends them.
 */
class VirtualWalls(val walls: List<PhysicalPosition>) : DeviceData(EventType.VIRTUAL_WALLS) {
    companion object {
        fun parse(array: JSONArray): VirtualWalls? = VirtualWalls(array.toSegments())
    }
}
