/*
 * Reads and writes ScheduleRegionData as a JSON object with keys "id" and "count", both required
 * Ints. fromJson gathers values into nullable locals and skips unknown keys. After the object
 * closes, it throws if either key was absent, while a JSON null for either key throws at once. No
 * defaults exist, so the constructor is called directly.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ScheduleRegionDataJsonAdapter(moshi: Moshi) : JsonAdapter<ScheduleRegionData>() {

    private val options: JsonReader.Options = JsonReader.Options.of("id", "count")

    /**
     * Primitive int adapter, used for both "id" and "count".
     */
    private val regionIdAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "regionId")

    override fun fromJson(reader: JsonReader): ScheduleRegionData {
        var regionId: Int? = null
        var count: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A key repeated in the object overwrites its earlier value, so the last one wins.
            when (reader.selectName(options)) {
                0 -> regionId = regionIdAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("regionId", "id", reader)

                1 -> count = regionIdAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("count", "count", reader)

                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For {"id":3} the loop leaves count null, so the next line throws missingProperty naming
        // count and its JSON key.
        val localRegionId = regionId ?: throw Util.missingProperty("regionId", "id", reader)
        val localCount = count ?: throw Util.missingProperty("count", "count", reader)
        return ScheduleRegionData(
            localRegionId,
            localCount
        )
    }

    override fun toJson(writer: JsonWriter, value: ScheduleRegionData?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        regionIdAdapter.toJson(writer, value.regionId)
        writer.name("count")
        regionIdAdapter.toJson(writer, value.count)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(ScheduleRegionData)"
}
