package protocol

import app.model.DeviceData
import app.model.EventType
import org.json.JSONObject

/**
 * CURRENT_ACTION: {"action": int}, the robot's own code for the step it is doing (cleaning, going
 * to an area, docking ...), shown as it comes.
 */
class CurrentAction(val action: Int) : DeviceData(EventType.CURRENT_ACTION) {
    companion object {
        fun parse(obj: JSONObject): CurrentAction? =
            if (obj.has("action")) CurrentAction(obj.getInt("action")) else null
    }
}
