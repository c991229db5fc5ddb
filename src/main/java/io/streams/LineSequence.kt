/*
 * Presents a BufferedReader as a lazy sequence of lines by reading one line ahead. hasNext fetches
 * and caches the next line, next hands it out and clears the cache, and the done flag stops
 * further reads once readLine has returned null. Every iterator draws from the same reader.
 */
package io.streams

import java.io.BufferedReader

internal class LineSequence(private val reader: BufferedReader) : Sequence<String> {

    override fun iterator(): Iterator<String> {
        return LineIterator()
    }

    private inner class LineIterator : Iterator<String> {
        private var nextLine: String? = null
        private var done = false

        override fun hasNext(): Boolean {
            // Read ahead one line unless the reader is exhausted
            if (nextLine == null && !done) {
                nextLine = reader.readLine()
                if (nextLine == null) {
                    done = true
                }
            }
            return nextLine != null
        }

        override fun next(): String {
            if (!hasNext()) {
                throw NoSuchElementException()
            }
            val answer = nextLine
            nextLine = null
            return answer!!
        }
    }
}
