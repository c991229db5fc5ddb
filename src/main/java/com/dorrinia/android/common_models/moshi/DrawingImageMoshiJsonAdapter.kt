/*
 * Maps DrawingImageMoshi to and from a JSON object with one required "lines" key, whose value is
 * an array of arrays of integer arrays.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class DrawingImageMoshiJsonAdapter(
  moshi: Moshi
) : JsonAdapter<DrawingImageMoshi>() {
  private val options: JsonReader.Options = JsonReader.Options.of("lines")

  /**
   * javaObjectType gives boxed Integer elements to match Array<Int>, which the JVM holds as
   * Integer arrays rather than int[].
   */
  private val arrayAdapter: JsonAdapter<Array<Array<Array<Int>>>> =
      moshi.adapter(Types.arrayOf(Types.arrayOf(Types.arrayOf(Int::class.javaObjectType))),
      emptySet(), "points")

  override fun fromJson(reader: JsonReader): DrawingImageMoshi {
    var points: Array<Array<Array<Int>>>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // Error messages name both the Kotlin property points and the JSON key lines, because
          // the two names differ.
          points = arrayAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("points", "lines", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Only a missing "lines" key throws here; an empty array is accepted.
    return DrawingImageMoshi(
        points = points ?: throw Util.missingProperty("points", "lines", reader)
    )
  }

  override fun toJson(writer: JsonWriter,
      value: DrawingImageMoshi?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("lines")
    arrayAdapter.toJson(writer, value.points)
    writer.endObject()
  }

  /**
   * 39 is the length of GeneratedJsonAdapter(DrawingImageMoshi): 21 + 17 + 1.
   */
  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("DrawingImageMoshi").append(')') }
}
