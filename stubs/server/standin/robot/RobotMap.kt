// Stand-in for a robot's maps (explore map and coverage map) in the app's map format: a grid of
// cells, run-length encoded as app.map.MapCodec reads it, Base64 in the map reports; compiled
// with the tests.
package standin.robot

import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.Base64

/**
 * A square room of size x size cells of resolution metres, centred on (0, 0) where the dock
 * stands. Explore map cells: 0 unknown, 50 floor, 200 wall. Coverage map cells: 0 not cleaned,
 * 1 cleaned.
 */
class RobotMap(val size: Int = 40, val resolution: Float = 0.1f) {
    val origin: Float = -size * resolution / 2
    val explore = ByteArray(size * size)
    val coverage = ByteArray(size * size)

    init {
        reset()
    }

    /** The room as the robot knows it: floor inside, walls on the border; nothing cleaned. */
    fun reset() {
        for (y in 0 until size) for (x in 0 until size) {
            explore[y * size + x] = if (x == 0 || y == 0 || x == size - 1 || y == size - 1) 200.toByte() else 50
        }
        coverage.fill(0)
    }

    /** After CLEAR_MAP: nothing known. */
    fun clear() {
        explore.fill(0)
        coverage.fill(0)
    }

    /** Marks the cell under (x, y) metres cleaned. */
    fun cover(x: Float, y: Float) {
        val cx = ((x - origin) / resolution).toInt()
        val cy = ((y - origin) / resolution).toInt()
        if (cx in 0 until size && cy in 0 until size) coverage[cy * size + cx] = 1
    }

    /** Square metres cleaned. */
    fun coveredArea(): Double = coverage.count { it.toInt() != 0 } * (resolution * resolution).toDouble()

    /** The payload of the map reports (protocol.MapData). */
    fun toJson(cells: ByteArray): JSONObject = JSONObject().apply {
        put("realX", origin.toDouble())
        put("realY", origin.toDouble())
        put("resolutionX", resolution.toDouble())
        put("resolutionY", resolution.toDouble())
        put("dimensionX", size)
        put("dimensionY", size)
        put("data", Base64.getEncoder().encodeToString(encode(cells)))
    }

    companion object {
        private const val ESCAPE = 0x81

        /**
         * "RLE", the escape byte, 0x7F, the length (uint32, little-endian), then the cells: a run
         * of 4 or more (and any cell equal to the escape byte) as escape, count, value.
         */
        fun encode(cells: ByteArray): ByteArray {
            val out = ByteArrayOutputStream()
            out.write(byteArrayOf('R'.code.toByte(), 'L'.code.toByte(), 'E'.code.toByte(), ESCAPE.toByte(), 0x7F))
            for (shift in intArrayOf(0, 8, 16, 24)) out.write(cells.size shr shift and 0xFF)
            var i = 0
            while (i < cells.size) {
                var run = 1
                while (i + run < cells.size && run < 255 && cells[i + run] == cells[i]) run++
                if (run >= 4 || (cells[i].toInt() and 0xFF) == ESCAPE) {
                    out.write(ESCAPE)
                    out.write(run)
                    out.write(cells[i].toInt())
                } else {
                    run = 1
                    out.write(cells[i].toInt())
                }
                i += run
            }
            return out.toByteArray()
        }
    }
}
