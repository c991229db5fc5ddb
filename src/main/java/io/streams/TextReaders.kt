/*
 * Line-reading helpers on Reader built on LineSequence: forEachLine adds a buffer when needed, and
 * readLines collects the lines into a list.
 */
package io.streams

import java.io.BufferedReader
import java.io.IOException
import java.io.Reader

@Throws(IOException::class)
public fun Reader.forEachLine(action: (String) -> Unit) {
    val bufferedReader = if (this is BufferedReader) this else BufferedReader(this, 8192)
    // use closes the reader after the last line, or when action throws, so the caller's reader is
    // consumed and closed.
    bufferedReader.use { reader -> reader.lineSequence().forEach(action) }
}

public fun BufferedReader.lineSequence(): Sequence<String> {
    // constrainOnce makes a second iteration throw IllegalStateException, since lines already read
    // cannot be replayed.
    return LineSequence(this).constrainOnce()
}

@Throws(IOException::class)
public fun Reader.readLines(): List<String> {
    val result = ArrayList<String>()
    forEachLine { result.add(it) }
    return result
}
