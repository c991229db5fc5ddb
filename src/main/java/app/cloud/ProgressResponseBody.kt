package app.cloud

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer
import java.io.IOException
import java.lang.ref.WeakReference

class ProgressResponseBody(body: ResponseBody, listener: WeakReference<ProgressCallback?>?) : ResponseBody() {
    val body: ResponseBody
    val listener: WeakReference<ProgressCallback?>?
    private var cachedSource: BufferedSource? = null

    init {
        this.body = body
        this.listener = listener
    }

    override fun contentLength(): Long {
        return body.contentLength()
    }

    override fun contentType(): MediaType? {
        return body.contentType()
    }

    /**
     * The wrapping source is built once and cached, so repeated calls share a single byte count.
     */
    override fun source(): BufferedSource {
        val localSource = cachedSource
        if (localSource == null) {
            cachedSource = ProgressSource(body.source()).buffer()
            return cachedSource!!
        }

        return localSource
    }

    // Counts the bytes read and reports the percentage to the listener
    internal inner class ProgressSource(source: BufferedSource) : ForwardingSource(source) {
        private var totalBytesRead: Long = 0

        @Throws(IOException::class)
        override fun read(sink: Buffer, byteCount: Long): Long {
            val bytesRead = super.read(sink, byteCount)

            // read returns -1 at end of stream, which must not lower the total.
            totalBytesRead += if (bytesRead != -1L) bytesRead else 0
            val localListener = listener?.get()
            // Reports the cumulative percentage after each read when the length is known; for example, 512 of 2048 bytes
            // gives 512*100/2048 = 25. The listener is held weakly, so once it is collected no
            // further updates are sent.
            val length = body.contentLength()
            if (length > 0) {
                localListener?.onProgress((totalBytesRead * ONE_HUNDRED_PERCENT / length).toInt())
            }

            return bytesRead
        }
    }

    companion object {
        private val ONE_HUNDRED_PERCENT = 100
    }
}
