/*
 * Copies an input stream to an output stream through one reused buffer, and uses that to read a
 * whole stream into memory; neither function closes the streams it is given.
 */
package io.streams

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

@Throws(IOException::class)
fun InputStream.copyTo(out: OutputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
    var total = 0L
    val bytes = ByteArray(bufferSize)
    var bytesRead = this.read(bytes)
    // read returns -1 at the end of the stream; each pass writes exactly the count read and adds
    // it to the returned total.
    while (bytesRead >= 0) {
        out.write(bytes, 0, bytesRead)
        total += bytesRead
        bytesRead = this.read(bytes)
    }
    return total
}

@Throws(IOException::class)
fun InputStream.readBytes(): ByteArray {
    // The buffer starts at the larger of 8192 and the available estimate and grows as needed.
    val output = java.io.ByteArrayOutputStream(Math.max(8192, this.available()))
    this.copyTo(output)
    return output.toByteArray()
}

private const val DEFAULT_BUFFER_SIZE = 8192
