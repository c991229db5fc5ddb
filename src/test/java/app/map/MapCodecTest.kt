/*
 * Builds byte streams with the RLE header and checks how MapCodec.decode expands or rejects them.
 */
package app.map

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MapCodecTest {
    /**
     * After the fixed header, the declared cell count follows as four little-endian bytes, so
     * rle(6, ...) writes 6, 0, 0, 0.
     */
    private fun rle(length: Int, vararg stream: Int): ByteArray =
        byteArrayOf('R'.code.toByte(), 'L'.code.toByte(), 'E'.code.toByte(), 0x81.toByte(), 0x7F,
            length.toByte(), (length shr 8).toByte(), (length shr 16).toByte(), (length shr 24).toByte()) +
            ByteArray(stream.size) { stream[it].toByte() }

    @Test
    fun expandsRunsAndKeepsLiterals() {
        // 0x81 3 50 is three cells of 50; 200 and 0 are single cells.
        val cells = MapCodec.decode(rle(6, 200, 0x81, 3, 50, 0, 200))
        // Bytes other than 0x81 pass through as single cells, 200 included.
        assertArrayEquals(byteArrayOf(200.toByte(), 50, 50, 50, 0, 200.toByte()), cells)
    }

    @Test
    fun runLongerThan255CellsNeedsTwoRuns() {
        // A run count fits in one byte, so 300 cells take 255 + 45.
        val cells = MapCodec.decode(rle(300, 0x81, 255, 7, 0x81, 45, 7))!!
        assertArrayEquals(ByteArray(300) { 7 }, cells)
    }

    @Test
    fun rejectsOtherHeadersAndWrongLengths() {
        assertNull(MapCodec.decode("PNG".toByteArray() + ByteArray(8)))
        // Three decoded cells against a declared count of 5, or of 2 on the next line, are both
        // rejected.
        assertNull(MapCodec.decode(rle(5, 0x81, 3, 1)))
        assertNull(MapCodec.decode(rle(2, 0x81, 3, 1)))
        // A run cut off before its value byte is rejected.
        assertNull(MapCodec.decode(rle(3, 1, 0x81, 2)))
    }
}
