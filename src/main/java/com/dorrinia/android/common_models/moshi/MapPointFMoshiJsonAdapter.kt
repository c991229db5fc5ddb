/*
 * Converts MapPointFMoshi to and from a JSON object with two required Float keys, x and y, using
 * one Float adapter for both. fromJson ignores unknown keys and throws when a coordinate is null
 * or absent; toJson always writes x, then y.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class MapPointFMoshiJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<MapPointFMoshi>() {
    private val options: JsonReader.Options = JsonReader.Options.of("x", "y")

    private val floatAdapter: JsonAdapter<Float> = moshi.adapter(
        Float::class.java, emptySet(),
        "x"
    )

    override fun fromJson(reader: JsonReader): MapPointFMoshi {
        var x: Float? = null
        var y: Float? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // A JSON null for either coordinate fails immediately through unexpectedNull, and
                // a repeated key keeps its later value.
                0 -> x = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("x", "x", reader)
                1 -> y = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("y", "y", reader)
            }
        }
        reader.endObject()
        // Absence is checked only after endObject, so an object missing both keys reports x first.
        return MapPointFMoshi(
            x = x ?: throw Util.missingProperty("x", "x", reader),
            y = y ?: throw Util.missingProperty("y", "y", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: MapPointFMoshi?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("x")
        floatAdapter.toJson(writer, value_.x)
        writer.name("y")
        floatAdapter.toJson(writer, value_.y)
        writer.endObject()
    }

    /**
     * The capacity 36 equals the length of "GeneratedJsonAdapter(MapPointFMoshi)": 21 for the
     * prefix with its parenthesis, 14 for the name, 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("MapPointFMoshi").append(')')
    }
}
