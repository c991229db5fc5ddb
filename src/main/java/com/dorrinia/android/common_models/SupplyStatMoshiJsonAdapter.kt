/*
 * Reads and writes SupplyStatMoshi as a JSON object with a single stats array, handing the array
 * to a list adapter that Moshi builds for List of SupplyMoshi.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class SupplyStatMoshiJsonAdapter(moshi: Moshi) : JsonAdapter<SupplyStatMoshi>() {
  private val options: JsonReader.Options = JsonReader.Options.of("stats")

  /**
   * The parameterized type makes Moshi build a list adapter that passes each element through the
   * SupplyMoshi adapter.
   */
  private val listAdapter: JsonAdapter<List<SupplyMoshi>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, SupplyMoshi::class.java),
      emptySet(), "stat")

  override fun fromJson(reader: JsonReader): SupplyStatMoshi {
    var stat: List<SupplyMoshi>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> stat = listAdapter.fromJson(reader) ?: throw Util.unexpectedNull("stat", "stats",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If stats never appeared, the read fails here; an empty array is accepted and gives an empty
    // list.
    return SupplyStatMoshi(
        stat = stat ?: throw Util.missingProperty("stat", "stats", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: SupplyStatMoshi?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("stats")
    listAdapter.toJson(writer, value.stat)
    writer.endObject()
  }

  /**
   * 37 is the result's length: the 21-character prefix, 15 for SupplyStatMoshi and the closing
   * parenthesis.
   */
  override fun toString(): String = buildString(37) {
    append("GeneratedJsonAdapter(").append("SupplyStatMoshi").append(')')
  }
}
