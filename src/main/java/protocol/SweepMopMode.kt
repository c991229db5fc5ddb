package protocol

import app.model.CleaningMode2
import app.model.DeviceData
import app.model.EventType
import org.json.JSONObject

/**
 * SWEEP_MOP_MODE: {"mode": 0 sweep, 1 mop}, what the robot cleans with now (it follows the mop
 * being fitted or removed).
 */
class SweepMopMode(val mode: CleaningMode2) : DeviceData(EventType.SWEEP_MOP_MODE) {
    fun value(): Int = if (mode == CleaningMode2.MOP) 1 else 0

    companion object {
        fun parse(obj: JSONObject): SweepMopMode? = when (obj.getInt("mode")) {
            0 -> SweepMopMode(CleaningMode2.SWEEP)
            1 -> SweepMopMode(CleaningMode2.MOP)
            else -> null
        }
    }
}
