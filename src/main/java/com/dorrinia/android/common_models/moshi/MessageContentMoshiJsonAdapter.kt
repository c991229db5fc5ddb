/*
 * Converts MessageContentMoshi to and from JSON field by field. fromJson streams one object,
 * matches each key against a prebuilt options table and holds each value in a nullable local until
 * the object ends. It then builds the instance, throwing if a non-nullable property was absent or
 * null. toJson writes the same seven keys in a fixed order and never touches deviceContent or
 * broadcastContent, so those come back null after a round trip.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.util.Objects

class MessageContentMoshiJsonAdapter(moshi: Moshi) : JsonAdapter<MessageContentMoshi>() {
    /**
     * The order of these names fixes the indices that selectName returns, and the when branches in
     * fromJson depend on them. Reordering the names without renumbering the branches would put
     * values into the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id",
            "title",
            "short_desc",
            "content",
            "created",
            "read",
            "language")

    /**
     * The last argument only names the property in error messages. This shared stringAdapter
     * serves every non-null String field, not just title.
     */
    private val msgIdAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
            emptySet(), "msgId")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "title")

    private val booleanAdapter: JsonAdapter<Boolean> =
            moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "read")
    /**
     * A separate adapter for language, the only property allowed to be null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "language")

    /**
     * Locals start as null so that a key never seen can be told apart from one that was read. That
     * check waits until after endObject.
     */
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
            // If a key appears twice, its branch overwrites the local, so the last value wins.
            when (reader.selectName(this.options)) {
                -1 -> {
                    // Unknown keys are skipped together with their values, so extra fields in the
                    // input are ignored.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null for a required field throws immediately, with an error
                    // naming both the Kotlin property and the JSON key.
                    msgId = this.msgIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull("msgId",
                            "id", reader)
                }
                1 -> {
                    title = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title",
                            "title", reader)
                }
                2 -> {
                    shortDesc = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "shortDesc",
                            "short_desc", reader)
                }
                3 -> {
                    content = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("content",
                            "content", reader)
                }
                4 -> {
                    created = this.stringAdapter.fromJson(
                            reader) ?: throw Util.unexpectedNull("created", "created", reader)
                }
                5 -> {
                    read = this.booleanAdapter.fromJson(
                            reader) ?: throw Util.unexpectedNull("read", "read", reader)
                }
                6 -> {
                    // A JSON null is accepted and stored as-is.
                    language = this.nullableStringAdapter.fromJson(reader)
                }
            }
        }

        reader.endObject()
        // A required key that never appeared throws here, while language may stay null. The two
        // transient fields keep their default null.
        return MessageContentMoshi(
                msgId ?: throw Util.missingProperty("msgId", "id", reader),
                title ?: throw Util.missingProperty("title", "title", reader),
                shortDesc ?: throw Util.missingProperty("shortDesc", "short_desc", reader),
                content ?: throw Util.missingProperty("content", "content", reader),
                created ?: throw Util.missingProperty("created", "created", reader),
                read ?: throw Util.missingProperty("read", "read", reader),
                language
        )
    }

    override fun toJson(writer: JsonWriter, value: MessageContentMoshi?) {
        // Rejects a null value outright. Callers that need null output must wrap this adapter with
        // nullSafe.
        Objects.requireNonNull(value, "value_ was null! Wrap in .nullSafe() to write nullable values.")
        val value = value!!

        writer.beginObject()
        writer.name("id")
        this.msgIdAdapter.toJson(writer, value.msgId)
        writer.name("title")
        this.stringAdapter.toJson(writer, value.title)
        writer.name("short_desc")
        this.stringAdapter.toJson(writer, value.shortDesc)
        writer.name("content")
        this.stringAdapter.toJson(writer, value.content)
        writer.name("created")
        this.stringAdapter.toJson(writer, value.created)
        writer.name("read")
        this.booleanAdapter.toJson(writer, value.read)
        writer.name("language")
        this.nullableStringAdapter.toJson(writer, value.language)
        writer.endObject()
    }

    override fun toString(): String {
        // The 41 is only an initial capacity hint for the builder.
        return StringBuilder(41).append("GeneratedJsonAdapter(").append("MessageContentMoshi")
                .append(')').toString()
    }
}
