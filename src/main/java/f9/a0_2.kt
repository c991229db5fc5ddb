@file:JvmName("a0_2")

package f9

/**
 * Decodes as UTF-8, the same charset a uses to encode.
 */
fun ByteArray.b(): String = toString(Charsets.UTF_8)

fun String.a(): ByteArray = toByteArray(Charsets.UTF_8)
