/*
 * Converts MessageDeleteMoshi to and from a JSON object keyed "messages" and "broadcasts", reading
 * and writing both through one shared List<Long> adapter. Reading records in a bit mask which keys
 * appeared, then builds the object through a constructor found by reflection that takes that mask,
 * so absent keys keep the class's defaults.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class MessageDeleteMoshiJsonAdapter(
    moshi: Moshi
) : JsonAdapter<MessageDeleteMoshi>() {
    private val options: JsonReader.Options = JsonReader.Options.of("messages", "broadcasts")
    private val listOfLongAdapter: JsonAdapter<List<Long>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Long::class.javaObjectType), emptySet(), "messages")

    @Volatile
    private var constructorRef: Constructor<MessageDeleteMoshi>? = null

    /**
     * Capacity 40 is the exact length: 21 prefix characters, 18 for the class name and the closing
     * parenthesis.
     */
    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("MessageDeleteMoshi").append(')')
    }

    override fun fromJson(reader: JsonReader): MessageDeleteMoshi {
        var messages: List<Long>? = null
        var broadcasts: List<Long>? = null
        // Every bit starts set, meaning every parameter takes its default; bit 0 stands for
        // messages and bit 1 for broadcasts.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    messages = listOfLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    broadcasts = listOfLongAdapter.fromJson(reader)
                    // With only "broadcasts" in the input the mask ends as 0xfffffffd, so bit 0
                    // stays set and messages keeps its default null.
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
            }
        }
        reader.endObject()
        // The lookup runs only while the volatile cache is empty; concurrent first calls may each
        // look it up, and either result is stored.
        val localConstructor: Constructor<MessageDeleteMoshi> = this.constructorRef ?:
            MessageDeleteMoshi::class.java.getDeclaredConstructor(List::class.java, List::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        return localConstructor.newInstance(
            messages,
            broadcasts,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: MessageDeleteMoshi?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("messages")
        listOfLongAdapter.toJson(writer, value.messages)
        writer.name("broadcasts")
        listOfLongAdapter.toJson(writer, value.broadcasts)
        writer.endObject()
    }
}
