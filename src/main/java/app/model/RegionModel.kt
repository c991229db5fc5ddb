package app.model

import app.map.MapPoint
import org.json.JSONArray
import org.json.JSONObject

/**
 * A region drawn on the map: a zone to clean, or a no-go area. The four corners are map
 * coordinates (metres). id is null until the robot has stored the region; count is how many
 * times a sweep region is cleaned; angle is the rotation in radians.
 */
data class RegionModel(
    val id: Int? = null,
    val name: String,
    val points: Array<MapPoint>,
    val type: RegionType,
    val angle: Float = 0f,
    val count: Int = 0,
    val groupId: Int? = null
) {
    fun id(): Int? = id

    fun number(): Int = count

    /**
     * The region as the robot and MapRegionMoshi spell it: "id" (left out while null), "label",
     * "points" as [{"x","y"}], "number", "type" ("0", "1" or "2") and "rad".
     */
    fun toJson(): JSONObject = JSONObject().apply {
        id?.let { put("id", it) }
        put("label", name)
        put("points", JSONArray().apply {
            points.forEach { p ->
                put(JSONObject().apply {
                    put("x", p.x.toDouble())
                    put("y", p.y.toDouble())
                })
            }
        })
        put("number", count)
        put("type", type.value.toString())
        put("rad", angle.toDouble())
    }
}
