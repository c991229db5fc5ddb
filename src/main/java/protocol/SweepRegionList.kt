package protocol

import app.map.MapPoint
import app.model.DeviceData
import app.model.EventType
import app.model.RegionModel
import app.model.RegionType
import org.json.JSONArray

/**
 * SWEEP_REGION: every region the robot keeps (sweep zones and no-go areas), each in the shape of
 * RegionModel.toJson() with the id the robot gave it. Sent after CREATE/UPDATE/DELETE_SWEEP_REGION
 * and on GET_SWEEP_REGION.
 */
class SweepRegionList(val regions: List<RegionModel>) : DeviceData(EventType.SWEEP_REGION) {
    companion object {
        /**
         * Entries of an unknown type are left out.
         */
        fun parse(array: JSONArray): SweepRegionList = SweepRegionList((0 until array.length()).mapNotNull {
            val obj = array.getJSONObject(it)
            val type = RegionType.fromValue(obj.getString("type").toInt()) ?: return@mapNotNull null
            val points = obj.getJSONArray("points")
            RegionModel(
                id = if (obj.has("id")) obj.getInt("id") else null,
                name = obj.optString("label"),
                points = Array(points.length()) { i ->
                    val p = points.getJSONObject(i)
                    MapPoint(p.getDouble("x").toFloat(), p.getDouble("y").toFloat())
                },
                type = type,
                angle = obj.optDouble("rad", 0.0).toFloat(),
                count = obj.optInt("number", 0)
            )
        })
    }
}
