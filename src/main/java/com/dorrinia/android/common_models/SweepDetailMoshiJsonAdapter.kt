/*
 * Converts SweepDetailMoshi to and from a JSON object with four keys. The Double, Long and String
 * adapters come from the Moshi instance at construction. fromJson gathers each key into a nullable
 * local and builds the object once the JSON object ends, and toJson writes the four keys in the
 * same order.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SweepDetailMoshiJsonAdapter(moshi: Moshi) : JsonAdapter<SweepDetailMoshi>() {
  private val options: JsonReader.Options =
      JsonReader.Options.of("area_square", "duration", "task_id", "last_updated")

  /**
   * Primitive types are looked up because area and duration are non-null; a JSON null is still
   * caught by the checks in fromJson.
   */
  private val areaAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
      emptySet(), "area")

  private val durationAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "duration")

  /**
   * One String adapter is shared by task_id and last_updated.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "taskId")

  override fun fromJson(reader: JsonReader): SweepDetailMoshi {
    var area: Double? = null
    var duration: Long? = null
    var taskId: String? = null
    var lastUpdated: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Indices follow the Options order: 0 is area_square, 1 is duration, 2 is task_id and 3 is
      // last_updated. A null value throws immediately and names both the property and the JSON
      // key.
      when (reader.selectName(options)) {
        0 -> area = areaAdapter.fromJson(reader) ?: throw Util.unexpectedNull("area",
            "area_square", reader)
        1 -> duration = durationAdapter.fromJson(reader) ?: throw Util.unexpectedNull("duration",
            "duration", reader)
        2 -> taskId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("taskId",
            "task_id", reader)
        3 -> lastUpdated = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastUpdated",
            "last_updated", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Each absent key throws here, checked in constructor order, so an object missing both
    // duration and task_id reports duration.
    return SweepDetailMoshi(
        area = area ?: throw Util.missingProperty("area", "area_square", reader),
        duration = duration ?: throw Util.missingProperty("duration", "duration", reader),
        taskId = taskId ?: throw Util.missingProperty("taskId", "task_id", reader),
        lastUpdated = lastUpdated ?: throw Util.missingProperty("lastUpdated", "last_updated",
            reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: SweepDetailMoshi?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("area_square")
    areaAdapter.toJson(writer, value.area)
    writer.name("duration")
    durationAdapter.toJson(writer, value.duration)
    writer.name("task_id")
    stringAdapter.toJson(writer, value.taskId)
    writer.name("last_updated")
    stringAdapter.toJson(writer, value.lastUpdated)
    writer.endObject()
  }

  override fun toString(): String = buildString(38) {
    append("GeneratedJsonAdapter(").append("SweepDetailMoshi").append(')')
  }
}
