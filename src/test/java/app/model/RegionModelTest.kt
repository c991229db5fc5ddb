/*
 * Checks the keys RegionModel.toJson writes, and that a null id leaves "id" out entirely.
 */
package app.model

import app.map.MapPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class RegionModelTest {
    @Test
    fun toJsonUsesTheRobotsKeysAndLeavesOutAMissingId() {
        val points = arrayOf(MapPoint(0f, 0f), MapPoint(1f, 0f), MapPoint(1f, 2f), MapPoint(0f, 2f))
        val json = RegionModel(7, "Kitchen", points, RegionType.MOP_FORBIDDEN, 0.5f, 2).toJson()
        assertEquals(7, json.getInt("id"))
        assertEquals("Kitchen", json.getString("label"))
        // The type is written as the text of its number, which SweepRegionList reads back with
        // getString and toInt.
        assertEquals("2", json.getString("type"))
        assertEquals(2, json.getInt("number"))
        assertEquals(0.5, json.getDouble("rad"), 1e-6)
        // Point 2 is (1, 2), written as an object with x and y keys.
        assertEquals(2.0, json.getJSONArray("points").getJSONObject(2).getDouble("y"), 1e-6)

        assertFalse(RegionModel(null, "New", points, RegionType.SWEEP).toJson().has("id"))
    }
}
