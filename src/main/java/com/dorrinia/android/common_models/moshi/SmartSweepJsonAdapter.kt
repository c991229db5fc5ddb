/*
 * Converts SmartSweep to and from a JSON object with keys "id" and "number". Both constructor
 * parameters are required and have no defaults, so fromJson needs no mask or reflective
 * constructor. It reads into nullable locals, checks them, and constructs the object directly.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SmartSweepJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SmartSweep>() {
    private val options: JsonReader.Options = JsonReader.Options.of("id", "number")

    private val idAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

    private val numberAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "number")

    override fun fromJson(reader: JsonReader): SmartSweep {
        reader.beginObject()
        var id: String? = null
        var number: Int? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // A JSON null for either key throws unexpectedNull here, and an absent key throws
                // missingProperty at construction; unknown keys are skipped, and a repeated key
                // keeps its last value.
                0 -> id = idAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "id", "id",
                    reader
                )
                1 -> number = numberAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "number", "number",
                    reader
                )
            }
        }
        reader.endObject()
        return SmartSweep(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            number = number ?: throw Util.missingProperty("number", "number", reader)
        )
    }

    /**
     * Writes both keys in options order; a null value_ is rejected rather than written as JSON
     * null.
     */
    override fun toJson(
        writer: JsonWriter,
        value_: SmartSweep?
    ) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("id")
        idAdapter.toJson(writer, value_.id)
        writer.name("number")
        numberAdapter.toJson(writer, value_.number)
        writer.endObject()
    }

    /**
     * 32 equals the output length: 21 + 10 + 1.
     */
    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(")
        append("SmartSweep")
        append(')')
    }
}
