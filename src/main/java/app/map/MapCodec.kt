package app.map

/**
 * Decodes the run-length map format the robot and the cloud send (after Base64):
 * "RLE", an escape byte, one more byte, the decoded length as a little-endian uint32, then the
 * stream. In the stream the escape byte is followed by a count and a value and stands for count
 * copies of value; any other byte is one cell as it is.
 */
object MapCodec {
    private const val HEADER_SIZE = 9

    /**
     * Returns the cells, or null when the header is not "RLE", the stream ends inside a run, or
     * the stream does not give exactly the declared length.
     */
    fun decode(bytes: ByteArray): ByteArray? {
        if (bytes.size < HEADER_SIZE || bytes[0] != 'R'.code.toByte() || bytes[1] != 'L'.code.toByte() ||
            bytes[2] != 'E'.code.toByte()
        ) {
            return null
        }
        val escape = bytes[3]
        val length = (bytes[5].toLong() and 0xFF) or
                ((bytes[6].toLong() and 0xFF) shl 8) or
                ((bytes[7].toLong() and 0xFF) shl 16) or
                ((bytes[8].toLong() and 0xFF) shl 24)
        if (length > Int.MAX_VALUE) return null
        val out = ByteArray(length.toInt())
        var written = 0
        var i = HEADER_SIZE
        while (i < bytes.size) {
            val b = bytes[i]
            if (b == escape) {
                if (i + 2 >= bytes.size) return null
                val count = bytes[i + 1].toInt() and 0xFF
                if (written + count > out.size) return null
                out.fill(bytes[i + 2], written, written + count)
                written += count
                i += 3
            } else {
                if (written >= out.size) return null
                out[written++] = b
                i++
            }
        }
        return if (written == out.size) out else null
    }
}
