/*
 * Moshi adapter for AdRegionConfigMoshi. fromJson matches the keys "country", "file" and "link" by
 * index, reading each through one shared String adapter. toJson writes them back in that order. A
 * key that is missing or explicitly null throws, and unknown keys are skipped.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AdRegionConfigMoshiJsonAdapter(
  moshi: Moshi
) : JsonAdapter<AdRegionConfigMoshi>() {
  /**
   * Indexes 0 to 2 here must match the when branches below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("country", "file", "link")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "country")

  /**
   * The capacity of 41 is 21 for the prefix, 19 for the class name, and 1 for ")".
   */
  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("AdRegionConfigMoshi").append(')')
  }

  override fun fromJson(reader: JsonReader): AdRegionConfigMoshi {
    var country: String? = null
    var fileName: String? = null
    var link: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> country = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("country",
            "country", reader)
        // The JSON key "file" fills the fileName property, and the error messages name both.
        1 -> fileName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fileName",
            "file", reader)
        2 -> link = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("link", "link",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // The name and the full value, even a nested object, are discarded.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Each required field is checked only once the whole object has been read.
    return AdRegionConfigMoshi(
        country = country ?: throw Util.missingProperty("country", "country", reader),
        fileName = fileName ?: throw Util.missingProperty("fileName", "file", reader),
        link = link ?: throw Util.missingProperty("link", "link", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: AdRegionConfigMoshi?) {
    // A null value cannot be written directly; wrapping with nullSafe handles it.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("country")
    stringAdapter.toJson(writer, value.country)
    writer.name("file")
    stringAdapter.toJson(writer, value.fileName)
    writer.name("link")
    stringAdapter.toJson(writer, value.link)
    writer.endObject()
  }
}
