/*
 * Reads and writes MapPointFMoshi as a JSON object with float fields x and y, using one float
 * adapter from the given Moshi for both. fromJson accepts the keys in either order, skips unknown
 * ones and calls the plain constructor, while toJson always writes x then y.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class MapPointFMoshiJsonAdapter(moshi: Moshi) : JsonAdapter<MapPointFMoshi>() {
  private val options: JsonReader.Options = JsonReader.Options.of("x", "y")

  private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.javaPrimitiveType,
      emptySet(), "x")

  override fun fromJson(reader: JsonReader): MapPointFMoshi {
    var x: Float? = null
    var y: Float? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A key present with a JSON null fails here, while a key that never appears is caught
        // after endObject instead.
        0 -> x = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("x", "x", reader)
        1 -> y = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("y", "y", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }

    reader.endObject()
    // Both coordinates are required; x is checked first, so an empty object reports x as missing.
    return MapPointFMoshi(
        x ?: throw Util.missingProperty("x", "x", reader),
        y ?: throw Util.missingProperty("y", "y", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: MapPointFMoshi?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }

    writer.beginObject()
    writer.name("x")
    floatAdapter.toJson(writer, value.x)
    writer.name("y")
    floatAdapter.toJson(writer, value.y)
    writer.endObject()
  }

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("MapPointFMoshi").append(')') }
}
