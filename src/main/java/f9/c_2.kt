package f9

import java.io.IOException
import okio.Buffer as b_2
import okio.ByteString as e_2
import okio.Sink as v_2
import java.nio.channels.WritableByteChannel

/**
 * Write methods return a c_2 so calls can chain, and an IOException is thrown to the caller.
 */
interface c_2 : v_2, WritableByteChannel {
    fun H(): b_2?

    @Throws(IOException::class)
    fun M(byteString: e_2): c_2?

    @Throws(IOException::class)
    fun y(source: ByteArray, offset: Int, byteCount: Int): c_2?

    @Throws(IOException::class)
    fun G(v: Long): c_2?

    @Throws(IOException::class)
    fun X0(v: Long): c_2?

    @Throws(IOException::class)
    fun V0(string: String): c_2

    /**
     * V0 promises a non-null c_2, whereas this and the other writers may return null.
     */
    @Throws(IOException::class)
    fun E(string: String, beginIndex: Int, endIndex: Int): c_2?

    @Throws(IOException::class)
    override fun flush()

    @Throws(IOException::class)
    fun S(b: Int): c_2?

    @Throws(IOException::class)
    fun V(s: Int): c_2?

    @Throws(IOException::class)
    fun o(i: Int): c_2?

    @Throws(IOException::class)
    fun D0(): c_2?

    @Throws(IOException::class)
    fun v0(byteArray: ByteArray): c_2?
}
