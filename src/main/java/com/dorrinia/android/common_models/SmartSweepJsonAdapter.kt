/*
 * Reads and writes SmartSweep as a JSON object with required id and number keys. SmartSweep has no
 * default values, so fromJson calls its constructor directly, with no mask and no reflection, and
 * skips unknown keys.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

@Suppress("unused")
@OptIn(ExperimentalStdlibApi::class)
public class SmartSweepJsonAdapter(moshi: Moshi) : JsonAdapter<SmartSweep>() {
    private val options: JsonReader.Options = JsonReader.Options.of("id", "number")

    private val idAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "id")

    private val numberAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "number")

    public override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("SmartSweep").append(')') }

    public override fun fromJson(reader: JsonReader): SmartSweep {
        // Both start as null so that a key absent from the JSON can be told apart from one that
        // was read.
        var id: String? = null
        var number: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit JSON null for a non-null property fails at once with unexpectedNull,
                // naming both the Kotlin property and the JSON key.
                0 -> id = idAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                        reader)
                1 -> number = numberAdapter.fromJson(reader) ?: throw Util.unexpectedNull("number",
                        "number", reader)
            }
        }
        reader.endObject()
        // A key never seen fails here with missingProperty; if id appears twice, the later value
        // wins.
        return SmartSweep(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                number = number ?: throw Util.missingProperty("number", "number", reader)
        )
    }

    /**
     * Writes both keys in a fixed order; a null SmartSweep is rejected rather than written as JSON
     * null.
     */
    public override fun toJson(writer: JsonWriter, value_: SmartSweep?) {
        if (value_ == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        idAdapter.toJson(writer, value_.id)
        writer.name("number")
        numberAdapter.toJson(writer, value_.number)
        writer.endObject()
    }
}
