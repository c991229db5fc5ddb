/*
 * Reads and writes SweepTotalMoshi as a JSON object whose three keys are all optional. No field is
 * checked: a missing key and an explicit null both leave that property null, so parsing never
 * fails on absent data. Boxed Double and Long adapters are used so that null can pass through in
 * both directions.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class SweepTotalMoshiJsonAdapter(moshi: Moshi) : JsonAdapter<SweepTotalMoshi>() {

    private val options: JsonReader.Options = JsonReader.Options.of("total_area_squre", "total_duration", "sweep_count")
    private val totalAreaAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType, emptySet(), "totalArea")
    /**
     * Shared by totalDuration and sweepCount, since both are nullable Longs.
     */
    private val longAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, emptySet(), "totalDuration")

    override fun fromJson(reader: JsonReader): SweepTotalMoshi {
        var totalArea: Double? = null
        var totalDuration: Long? = null
        var sweepCount: Long? = null
            
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // Indexes follow the order of the options list. A null value is stored as null
                // without error.
                0 -> totalArea = totalAreaAdapter.fromJson(reader)
                1 -> totalDuration = longAdapter.fromJson(reader)
                2 -> sweepCount = longAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    // Unknown keys are discarded along with their values.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return SweepTotalMoshi(
            totalArea = totalArea,
            totalDuration = totalDuration,
            sweepCount = sweepCount
        )
    }

    override fun toJson(writer: JsonWriter, value: SweepTotalMoshi?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // All three names are written even when a value is null, and that null is passed to the
        // adapter as is.
        writer.name("total_area_squre")
        totalAreaAdapter.toJson(writer, value.totalArea)
        writer.name("total_duration")
        longAdapter.toJson(writer, value.totalDuration)
        writer.name("sweep_count")
        longAdapter.toJson(writer, value.sweepCount)
        writer.endObject()
    }
    
    override fun toString(): String = "GeneratedJsonAdapter(${"SweepTotalMoshi"})"
}
