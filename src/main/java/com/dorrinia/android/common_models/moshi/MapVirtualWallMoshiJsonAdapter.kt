/*
 * Converts MapVirtualWallMoshi to and from JSON with start_point and end_point keys, using one
 * MapPointFMoshi adapter for both nested points. fromJson skips unknown keys and throws if either
 * point is null or absent. toJson always writes both keys.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class MapVirtualWallMoshiJsonAdapter(moshi: Moshi) : JsonAdapter<MapVirtualWallMoshi>() {
  private val options: JsonReader.Options = JsonReader.Options.of("start_point", "end_point")

  private val mapPointFMoshiAdapter: JsonAdapter<MapPointFMoshi> =
      moshi.adapter(MapPointFMoshi::class.java, emptySet(), "startPoint")

  override fun fromJson(reader: JsonReader): MapVirtualWallMoshi {
    // Nullable locals record whether each key was seen. They are checked only after the loop ends.
    var startPoint: MapPointFMoshi? = null
    var endPoint: MapPointFMoshi? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null throws at once, naming both the Kotlin property and the JSON
          // key.
          startPoint = mapPointFMoshiAdapter.fromJson(reader) ?: throw Util.unexpectedNull("startPoint",
              "start_point", reader)
        }
        1 -> {
          endPoint = mapPointFMoshiAdapter.fromJson(reader) ?: throw Util.unexpectedNull("endPoint",
              "end_point", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key never seen leaves its local null, so missingProperty throws here. Example: an object
    // holding only start_point fails on endPoint.
    return MapVirtualWallMoshi(
        startPoint = startPoint ?: throw Util.missingProperty("startPoint", "start_point", reader),
        endPoint = endPoint ?: throw Util.missingProperty("endPoint", "end_point", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: MapVirtualWallMoshi?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("start_point")
    mapPointFMoshiAdapter.toJson(writer, value_.startPoint)
    writer.name("end_point")
    mapPointFMoshiAdapter.toJson(writer, value_.endPoint)
    writer.endObject()
  }

  /**
   * Capacity 41 matches the built text: 21 for the prefix, 19 for the class name and 1 for the
   * bracket.
   */
  override fun toString(): String = buildString(41) {
    append("GeneratedJsonAdapter(").append("MapVirtualWallMoshi").append(')')
  }
}
