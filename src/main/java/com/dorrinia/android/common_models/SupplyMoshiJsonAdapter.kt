/*
 * Converts between JSON objects and SupplyMoshi values with Moshi. The constructor looks up the
 * child adapters for category and supply once. fromJson reads keys into locals and builds the
 * object after the closing brace, and toJson writes both keys in a fixed order through the same
 * child adapters.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SupplyMoshiJsonAdapter(moshi: Moshi) : JsonAdapter<SupplyMoshi>() {
  /**
   * selectName returns a key's position in this list, so 0 means category and 1 means supply; the
   * when branches below depend on this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("category", "supply")

  private val categoryAdapter: JsonAdapter<SupplyCategoryMoshi> =
      moshi.adapter(SupplyCategoryMoshi::class.java, emptySet(), "category")

  private val supplyAdapter: JsonAdapter<SupplyDetailMoshi> =
      moshi.adapter(SupplyDetailMoshi::class.java, emptySet(), "supply")

  override fun fromJson(reader: JsonReader): SupplyMoshi {
    var category: SupplyCategoryMoshi? = null
    var supply: SupplyDetailMoshi? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key overwrites the earlier value, and a JSON null for either key throws at once
      // instead of being stored.
      when (reader.selectName(options)) {
        0 -> category = categoryAdapter.fromJson(reader) ?: throw Util.unexpectedNull("category",
            "category", reader)
        1 -> supply = supplyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("supply", "supply",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return SupplyMoshi(
        category = category ?: throw Util.missingProperty("category", "category", reader),
        supply = supply ?: throw Util.missingProperty("supply", "supply", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: SupplyMoshi?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("category")
    categoryAdapter.toJson(writer, value.category)
    writer.name("supply")
    supplyAdapter.toJson(writer, value.supply)
    writer.endObject()
  }

  /**
   * Capacity 33 is the exact length of the result: 21 characters for the prefix, 11 for
   * SupplyMoshi and one for the closing parenthesis.
   */
  override fun toString(): String = buildString(33) {
    append("GeneratedJsonAdapter(").append("SupplyMoshi").append(')')
  }
}
