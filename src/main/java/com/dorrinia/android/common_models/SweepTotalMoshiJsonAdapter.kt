/*
 * Converts SweepTotalMoshi to and from JSON. Unlike the other adapters here, it has no missing or
 * null checks. fromJson leaves absent keys null and builds the object from whatever was read, and
 * toJson writes all three keys in a fixed order.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class SweepTotalMoshiJsonAdapter(moshi: Moshi) : JsonAdapter<SweepTotalMoshi>() {
  private val options: JsonReader.Options =
      JsonReader.Options.of("total_area_squre", "total_duration", "sweep_count")

  /**
   * Boxed types are looked up because the properties are nullable.
   */
  private val totalAreaAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "totalArea")

  private val totalDurationAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "totalDuration")

  override fun fromJson(reader: JsonReader): SweepTotalMoshi {
    var totalArea: Double? = null
    var totalDuration: Long? = null
    var sweepCount: Long? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> totalArea = totalAreaAdapter.fromJson(reader)
        1 -> totalDuration = totalDurationAdapter.fromJson(reader)
        // sweep_count is read with the Long adapter set up for total duration, since both are
        // nullable Long.
        2 -> sweepCount = totalDurationAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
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
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // A null property still has its name written; whether the null value appears depends on the
    // writer's serializeNulls setting.
    writer.beginObject()
    writer.name("total_area_squre")
    totalAreaAdapter.toJson(writer, value.totalArea)
    writer.name("total_duration")
    totalDurationAdapter.toJson(writer, value.totalDuration)
    writer.name("sweep_count")
    totalDurationAdapter.toJson(writer, value.sweepCount)
    writer.endObject()
  }

  override fun toString(): String = buildString(37) {
    append("GeneratedJsonAdapter(").append("SweepTotalMoshi").append(')')
  }
}
