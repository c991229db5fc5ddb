/*
 * Converts MapRegionMoshi to and from JSON under the keys label, points, number, type, rad and id.
 * Every property is nullable, so fromJson leaves an absent or null key as null and never throws
 * for missing data. Unknown keys are skipped, and a repeated key keeps its last value.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class MapRegionMoshiJsonAdapter(
  moshi: Moshi
) : JsonAdapter<MapRegionMoshi>() {
  /**
   * Option indexes 0 to 5 must stay in step with the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("label", "points", "number",
      "type", "rad", "id")

  /**
   * Shared by the label and type keys; likewise, integerAdapter serves both number and id.
   */
  private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "name")

  private val pointsAdapter: JsonAdapter<List<MapPointFMoshi>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, MapPointFMoshi::class.java),
      emptySet(), "points")

  private val integerAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "count")

  private val floatAdapter: JsonAdapter<Float?> = moshi.adapter(Float::class.javaObjectType,
      emptySet(), "rad")

  override fun fromJson(reader: JsonReader): MapRegionMoshi {
    var name: String? = null
    var points: List<MapPointFMoshi>? = null
    var count: Int? = null
    var typeCode: String? = null
    var rad: Float? = null
    var id: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> name = stringAdapter.fromJson(reader)
        1 -> points = pointsAdapter.fromJson(reader)
        2 -> count = integerAdapter.fromJson(reader)
        3 -> typeCode = stringAdapter.fromJson(reader)
        4 -> rad = floatAdapter.fromJson(reader)
        5 -> id = integerAdapter.fromJson(reader)
      }
    }
    reader.endObject()
    // The raw type code goes into type unchanged; regionType interprets it later.
    return MapRegionMoshi(
        name = name,
        points = points,
        count = count,
        type = typeCode,
        rad = rad,
        identity = id
    )
  }

  /**
   * Every key is written, including nulls; whether null pairs actually appear depends on the
   * writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value: MapRegionMoshi?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("label")
    stringAdapter.toJson(writer, value.name)
    writer.name("points")
    pointsAdapter.toJson(writer, value.points)
    writer.name("number")
    integerAdapter.toJson(writer, value.count)
    writer.name("type")
    stringAdapter.toJson(writer, value.type)
    writer.name("rad")
    floatAdapter.toJson(writer, value.rad)
    writer.name("id")
    integerAdapter.toJson(writer, value.identity)
    writer.endObject()
  }

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("MapRegionMoshi").append(')') }
}
