/*
 * Reads and writes MessageContentMoshi as a JSON object with seven keys, delegating each value to
 * an adapter taken from the given Moshi instance. fromJson collects the fields, in any order, into
 * nullable locals. It then builds the object through a constructor that is found once by
 * reflection and cached in a volatile field. toJson writes the same seven keys in a fixed order,
 * and neither direction touches deviceContent or broadcastContent.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused")
class MessageContentMoshiJsonAdapter(
    moshi: Moshi
) : JsonAdapter<MessageContentMoshi>() {
    /**
     * The order of these names fixes the indexes returned by selectName, from "id" at 0 to
     * "language" at 6.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "title", "short_desc",
            "content", "created", "read", "language")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.java, emptySet(),
            "msgId")

    /**
     * One String adapter serves title, short_desc, content and created, all of which reject null.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "title")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java,
            emptySet(), "read")

    /**
     * Language is the only field allowed to be JSON null, so it gets its own nullable adapter.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter<String?>(String::class.java, emptySet(), "language")

    /**
     * Volatile makes a lookup done on one thread visible to the others; a race between threads
     * only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<MessageContentMoshi>? = null

    override fun fromJson(reader: JsonReader): MessageContentMoshi {
        var msgId: Long? = null
        var title: String? = null
        var shortDesc: String? = null
        var content: String? = null
        var created: String? = null
        var read: Boolean? = null
        var language: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // A key that appears twice keeps its last value. An explicit null for any field except
            // language throws at once through unexpectedNull.
            when (reader.selectName(options)) {
                0 ->
                    msgId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("msgId",
                            "id", reader)
                1 ->
                    title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title",
                            "title", reader)
                2 ->
                    shortDesc = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("shortDesc", "short_desc", reader)
                3 ->
                    content = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("content", "content", reader)
                4 ->
                    created = stringAdapter.fromJson(reader) ?:
                            throw Util.unexpectedNull("created", "created", reader)
                5 ->
                    read = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("read",
                            "read", reader)
                6 ->
                    language = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        var localConstructor = constructorRef
        if (localConstructor == null) {
            // This signature is Kotlin's default-argument constructor: the nine properties, then
            // an int bitmask of the parameters to default, then a marker parameter.
            localConstructor = MessageContentMoshi::class.java.getDeclaredConstructor(
                    java.lang.Long.TYPE, String::class.java, String::class.java, String::class.java,
                    String::class.java, java.lang.Boolean.TYPE, String::class.java,
                    MessageContentMoshi.DeviceMessageContentMoshi::class.java,
                    MessageContentMoshi.BroadcastMessageContentMoshi::class.java, Integer.TYPE,
                    Util.DEFAULT_CONSTRUCTOR_MARKER)
            this.constructorRef = localConstructor
        }
        // The eleven slots match that signature: seven JSON values, the two transient fields, the
        // mask and the marker.
        val os = arrayOfNulls<Any>(11)
        // Missing keys are reported only after the whole object is read, so {"id":1} fails on
        // title.
        os[0] = msgId ?: throw Util.missingProperty("msgId", "id", reader)
        os[1] = title ?: throw Util.missingProperty("title", "title", reader)
        os[2] = shortDesc ?: throw Util.missingProperty("shortDesc", "short_desc", reader)
        os[3] = content ?: throw Util.missingProperty("content", "content", reader)
        os[4] = created ?: throw Util.missingProperty("created", "created", reader)
        os[5] = read ?: throw Util.missingProperty("read", "read", reader)
        os[6] = language
        os[7] = null
        os[8] = null
        // -1 sets every mask bit, so each parameter that has a default takes it. Here that means
        // the two transient fields, which end up null.
        os[9] = -1
        os[10] = null
        return localConstructor.newInstance(*os)
    }

    /**
     * A null value is rejected here; wrapping the adapter with nullSafe() lets it accept null.
     */
    override fun toJson(writer: JsonWriter, value: MessageContentMoshi?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        longAdapter.toJson(writer, value.msgId)
        writer.name("title")
        stringAdapter.toJson(writer, value.title)
        writer.name("short_desc")
        stringAdapter.toJson(writer, value.shortDesc)
        writer.name("content")
        stringAdapter.toJson(writer, value.content)
        writer.name("created")
        stringAdapter.toJson(writer, value.created)
        writer.name("read")
        booleanAdapter.toJson(writer, value.read)
        writer.name("language")
        // Language is written even when null, subject to the writer's serializeNulls setting.
        nullableStringAdapter.toJson(writer, value.language)
        writer.endObject()
    }

    @Suppress("NestedBlockDepth")
    override fun toString(): String {
        // The capacity 41 is exactly the length of the resulting text.
        return buildString(41) {
            append("GeneratedJsonAdapter(").append("MessageContentMoshi").append(')')
        }
    }
}
