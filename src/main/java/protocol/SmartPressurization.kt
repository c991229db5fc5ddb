package protocol

import app.model.DeviceData
import app.model.EventType
import org.json.JSONObject

/**
 * Smart pressurization (more suction on carpet): the request {"id", "value"} sent with
 * GET_SMART_PRESSURIZATION (without "value" it only asks), and the SMART_PRESSURIZATION report
 * {"id": the request's id, "value": on or off}.
 */
class SmartPressurization(private val id: String, private val value: Boolean?) : DeviceData(EventType.SMART_PRESSURIZATION) {
    fun id(): String = id

    fun value(): Boolean? = value

    companion object {
        fun parse(obj: JSONObject): SmartPressurization? =
            SmartPressurization(obj.optString("id"), obj.getBoolean("value"))
    }
}
