package protocol

import app.map.MapCodec
import app.map.MapPoint
import app.map.MapSize
import app.map.SweepMap as MapGrid
import org.json.JSONObject
import java.util.Base64

/**
 * The payload of the map reports (EXPLORE_MAP, ENTIRE_EXPLORE_MAP, SWEEP_MAP, ENTIRE_SWEEP_MAP and
 * a DYEING_MAP grid), with the keys of the REST map metadata: {"realX", "realY" (origin, metres),
 * "resolutionX", "resolutionY" (metres per cell), "dimensionX", "dimensionY" (cells), "data": the
 * Base64 of the RLE grid that MapCodec decodes}.
 */
class MapData(private val data: MapGrid) {
    fun data(): MapGrid = data

    companion object {
        /**
         * Null when "data" does not decode to dimensionX * dimensionY cells.
         */
        fun parse(obj: JSONObject): MapData? {
            val size = MapSize(obj.getInt("dimensionX"), obj.getInt("dimensionY"))
            val cells = MapCodec.decode(Base64.getDecoder().decode(obj.getString("data"))) ?: return null
            if (cells.size != size.x * size.y) return null
            return MapData(
                MapGrid(
                    MapPoint(obj.getDouble("realX").toFloat(), obj.getDouble("realY").toFloat()),
                    size,
                    MapPoint(obj.getDouble("resolutionX").toFloat(), obj.getDouble("resolutionY").toFloat()),
                    System.currentTimeMillis(),
                    cells
                )
            )
        }
    }
}
