/*
 * Converts MapRegionMoshi to and from a JSON object keyed label, points, number, type, rad and id.
 * fromJson accepts keys in any order, skips unknown ones, keeps the last value for a repeated key
 * and leaves absent keys null. toJson passes every property, null or not, to its adapter in a
 * fixed key order.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class MapRegionMoshiJsonAdapter(moshi: Moshi) : JsonAdapter<MapRegionMoshi>() {
  /**
   * Index order must match the when branches in fromJson: label 0 through id 5.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("label", "points", "number",
      "type", "rad", "id")

  /**
   * Shared by the label and type keys. The name argument only labels errors.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  private val listOfMapPointFMoshiAdapter: JsonAdapter<List<MapPointFMoshi>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, MapPointFMoshi::class.java),
      emptySet(), "points")

  /**
   * javaObjectType asks for boxed Integer, so count and identity can hold JSON null. The same
   * adapter serves number and id.
   */
  private val intAdapter: com.squareup.moshi.JsonAdapter<kotlin.Int> =
      moshi.adapter(kotlin.Int::class.javaObjectType, emptySet(), "count")

  /**
   * Boxed Float for the same reason, so rad may be null.
   */
  private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.javaObjectType,
      emptySet(), "rad")

  override fun fromJson(reader: JsonReader): MapRegionMoshi {
    // Each parameter is nullable with no default, so no presence mask is kept and the constructor
    // is called directly with whatever was read.
    var name: String? = null
    var points: List<MapPointFMoshi>? = null
    var count: kotlin.Int? = null
    var type: String? = null
    var rad: Float? = null
    var identity: kotlin.Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          name = stringAdapter.fromJson(reader)
        }
        1 -> {
          points = listOfMapPointFMoshiAdapter.fromJson(reader)
        }
        2 -> {
          count = intAdapter.fromJson(reader)
        }
        3 -> {
          type = stringAdapter.fromJson(reader)
        }
        4 -> {
          rad = floatAdapter.fromJson(reader)
        }
        5 -> {
          identity = intAdapter.fromJson(reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return MapRegionMoshi(
        name = name,
        points = points,
        count = count,
        type = type,
        rad = rad,
        identity = identity
    )
  }

  override fun toJson(writer: JsonWriter, value_: MapRegionMoshi?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("label")
    stringAdapter.toJson(writer, value_.name)
    writer.name("points")
    listOfMapPointFMoshiAdapter.toJson(writer, value_.points)
    writer.name("number")
    intAdapter.toJson(writer, value_.count)
    writer.name("type")
    stringAdapter.toJson(writer, value_.type)
    writer.name("rad")
    floatAdapter.toJson(writer, value_.rad)
    writer.name("id")
    intAdapter.toJson(writer, value_.identity)
    writer.endObject()
  }

  /**
   * Capacity 36 matches the built text: 21 for the prefix, 14 for the class name and 1 for the
   * bracket.
   */
  override fun toString(): String = buildString(36) {
    append("GeneratedJsonAdapter(").append("MapRegionMoshi").append(')')
  }
}
