/*
 * Reads and writes ScheduleRegionData, renaming the JSON "id" key to regionId and back. Both
 * fields are required non-null integers that share one Int adapter. Unknown keys are skipped, and
 * missing or null values throw errors that name both the property and its JSON key.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ScheduleRegionDataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ScheduleRegionData>() {
    /**
     * Index 0 is "id" and index 1 is "count", matching the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "count")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(
        Int::class.javaPrimitiveType!!,
        emptySet(),
        "regionId"
    )

    /**
     * Capacity 40 equals the length of the built text: 21 characters of prefix, 18 of class name
     * and one closing parenthesis.
     */
    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("ScheduleRegionData").append(')')
    }

    override fun fromJson(reader: JsonReader): ScheduleRegionData {
        reader.beginObject()

        var regionId: Int? = null
        var count: Int? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    regionId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("regionId", "id", reader)
                }
                1 -> {
                    count = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("count", "count", reader)
                }
            }
        }

        reader.endObject()
        // These checks run only after endObject, so keys may come in any order. For example,
        // {"count":3} alone fails on regionId.
        return ScheduleRegionData(
            regionId = regionId ?: throw Util.missingProperty("regionId", "id", reader),
            count = count ?: throw Util.missingProperty("count", "count", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value: ScheduleRegionData?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        intAdapter.toJson(writer, value.regionId)
        writer.name("count")
        intAdapter.toJson(writer, value.count)
        writer.endObject()
    }
}
