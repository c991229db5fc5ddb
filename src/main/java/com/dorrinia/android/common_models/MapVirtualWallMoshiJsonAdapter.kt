/*
 * Converts MapVirtualWallMoshi to and from a JSON object with start_point and end_point keys,
 * using one MapPointFMoshi adapter for both. Both keys are required: fromJson throws if either is
 * null or missing and skips unknown keys, and toJson always writes both.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class MapVirtualWallMoshiJsonAdapter(
    moshi: Moshi
) : JsonAdapter<MapVirtualWallMoshi>() {
    private val options: JsonReader.Options = JsonReader.Options.of("start_point", "end_point")
    private val pointAdapter: JsonAdapter<MapPointFMoshi> = moshi.adapter(MapPointFMoshi::class.java, emptySet(), "startPoint")

    override fun fromJson(reader: JsonReader): MapVirtualWallMoshi {
        var startPoint: MapPointFMoshi? = null
        var endPoint: MapPointFMoshi? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit JSON null fails right away with unexpectedNull, naming both the
                // property and the JSON key.
                0 -> startPoint = pointAdapter.fromJson(reader) ?: throw Util.unexpectedNull("startPoint", "start_point", reader)
                1 -> endPoint = pointAdapter.fromJson(reader) ?: throw Util.unexpectedNull("endPoint", "end_point", reader)
            }
        }
        reader.endObject()
        // Absence is checked only after endObject, once every key has had a chance to appear, and
        // is reported with missingProperty.
        return MapVirtualWallMoshi(
            startPoint = startPoint ?: throw Util.missingProperty("startPoint", "start_point", reader),
            endPoint = endPoint ?: throw Util.missingProperty("endPoint", "end_point", reader)
        )
    }

    /**
     * A null value throws; wrap the adapter with nullSafe() to allow it.
     */
    override fun toJson(writer: JsonWriter, value: MapVirtualWallMoshi?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("start_point")
        pointAdapter.toJson(writer, value.startPoint)
        writer.name("end_point")
        pointAdapter.toJson(writer, value.endPoint)
        writer.endObject()
    }

    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("MapVirtualWallMoshi").append(')')
    }
}
