/*
 * Moshi adapter that reads and writes AdConfigurationMoshi by hand. fromJson matches each key
 * against a fixed options table. It hands the five string fields to one shared String adapter and
 * the "region" array to a List adapter taken from the same Moshi instance. toJson writes the
 * fields back under their JSON names. Every field is required and must be non-null.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class AdConfigurationMoshiJsonAdapter(
  moshi: Moshi
) : JsonAdapter<AdConfigurationMoshi>() {
  /**
   * Each key's position here, 0 to 5, is the index selectName returns. These indexes must stay in
   * step with the when branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("product", "type", "file_type",
      "start_time", "expire_time", "region")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "product")

  /**
   * The parameterized List<AdRegionConfigMoshi> type makes Moshi supply an adapter for the element
   * class, which it uses for each array entry.
   */
  private val regionAdapter: JsonAdapter<List<AdRegionConfigMoshi>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, AdRegionConfigMoshi::class.java),
      emptySet(), "region")

  /**
   * The capacity of 42 equals the length of the result: 21 characters for "GeneratedJsonAdapter(",
   * 20 for the class name, and 1 for ")".
   */
  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("AdConfigurationMoshi").append(')')
  }

  override fun fromJson(reader: JsonReader): AdConfigurationMoshi {
    var product: String? = null
    var type: String? = null
    var fileType: String? = null
    var startTime: String? = null
    var expiredTime: String? = null
    var region: List<AdRegionConfigMoshi>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // If a key appears twice, the later value overwrites the earlier one.
      when (reader.selectName(options)) {
        // An explicit JSON null throws at once. The message names both the Kotlin property and the
        // JSON key.
        0 -> product = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("product",
            "product", reader)
        1 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
            reader)
        2 -> fileType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fileType", "file_type",
            reader)
        3 -> startTime = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("startTime",
            "start_time", reader)
        4 -> expiredTime = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("expiredTime",
            "expire_time", reader)
        5 -> region = regionAdapter.fromJson(reader) ?: throw Util.unexpectedNull("region", "region",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Each field is checked after the object is closed, so an absent key throws missingProperty
    // naming that field.
    return AdConfigurationMoshi(
        product = product ?: throw Util.missingProperty("product", "product", reader),
        type = type ?: throw Util.missingProperty("type", "type", reader),
        fileType = fileType ?: throw Util.missingProperty("fileType", "file_type", reader),
        startTime = startTime ?: throw Util.missingProperty("startTime", "start_time", reader),
        expiredTime = expiredTime ?: throw Util.missingProperty("expiredTime", "expire_time", reader),
        region = region ?: throw Util.missingProperty("region", "region", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: AdConfigurationMoshi?) {
    if (value == null) {
      // Writing null directly is rejected; callers that need nullable output must wrap the adapter
      // with nullSafe.
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written under their JSON names, e.g. expiredTime as "expire_time", so the output
    // parses back through fromJson.
    writer.beginObject()
    writer.name("product")
    stringAdapter.toJson(writer, value.product)
    writer.name("type")
    stringAdapter.toJson(writer, value.type)
    writer.name("file_type")
    stringAdapter.toJson(writer, value.fileType)
    writer.name("start_time")
    stringAdapter.toJson(writer, value.startTime)
    writer.name("expire_time")
    stringAdapter.toJson(writer, value.expiredTime)
    writer.name("region")
    regionAdapter.toJson(writer, value.region)
    writer.endObject()
  }
}
