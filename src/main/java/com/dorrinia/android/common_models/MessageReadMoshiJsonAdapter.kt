/*
 * Maps MessageReadMoshi to and from a JSON object keyed "read" and "unread", with one List<Long>
 * adapter serving both. fromJson notes in a bit mask which keys appeared and hands that mask to a
 * reflectively found constructor, so missing keys keep the class's default values; toJson names
 * both keys in a fixed order.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class MessageReadMoshiJsonAdapter(
    moshi: Moshi
) : JsonAdapter<MessageReadMoshi>() {
    private val options: JsonReader.Options = JsonReader.Options.of("read", "unread")
    private val listOfLongAdapter: JsonAdapter<List<Long>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Long::class.javaObjectType), emptySet(), "read")

    @Volatile
    private var constructorRef: Constructor<MessageReadMoshi>? = null

    /**
     * 38 is the exact length: 21 prefix characters, 16 for the class name and one closing
     * parenthesis.
     */
    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("MessageReadMoshi").append(')')
    }

    override fun fromJson(reader: JsonReader): MessageReadMoshi {
        var read: List<Long>? = null
        var unread: List<Long>? = null
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both the name and its value are skipped so the reader lands on the next key.
                    reader.skipValue()
                }
                0 -> {
                    read = listOfLongAdapter.fromJson(reader)
                    // With only "read" present, -1 and 0xfffffffe leaves 0xfffffffe: bit 1 is
                    // still set, so unread gets its default null.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    unread = listOfLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
            }
        }
        reader.endObject()
        // The parameter types are the two lists, the int mask and Moshi's default-constructor
        // marker, matching the arguments passed to newInstance below.
        val localConstructor: Constructor<MessageReadMoshi> = this.constructorRef ?:
            MessageReadMoshi::class.java.getDeclaredConstructor(List::class.java, List::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        return localConstructor.newInstance(
            read,
            unread,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: MessageReadMoshi?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("read")
        listOfLongAdapter.toJson(writer, value.read)
        writer.name("unread")
        listOfLongAdapter.toJson(writer, value.unread)
        writer.endObject()
    }
}
