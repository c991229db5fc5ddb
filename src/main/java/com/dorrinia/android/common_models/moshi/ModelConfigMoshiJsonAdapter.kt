/*
 * Converts between ModelConfigMoshi and a JSON object with the keys version, last_updated and
 * model_types, all three required and non-null. The list adapter is obtained from Moshi for
 * List<DeviceModelTypeMoshi>, so each element goes through whatever adapter Moshi holds for that
 * element type. fromJson accepts the keys in any order and skips unknown ones. It checks presence
 * only after the object ends. toJson writes the three keys in options order.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class ModelConfigMoshiJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ModelConfigMoshi>() {
  private val options: JsonReader.Options = JsonReader.Options.of("version", "last_updated",
      "model_types")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "version")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "lastUpdated")

  /**
   * Types.newParameterizedType keeps the element type, which List::class.java alone loses to
   * erasure, so Moshi can look up the adapter for DeviceModelTypeMoshi.
   */
  private val listAdapter: JsonAdapter<List<DeviceModelTypeMoshi>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, DeviceModelTypeMoshi::class.java),
          emptySet(), "modelTypes")

  /**
   * The capacity 38 is 21 characters for "GeneratedJsonAdapter(", 16 for "ModelConfigMoshi" and 1
   * for the closing parenthesis.
   */
  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("ModelConfigMoshi").append(')') }

  override fun fromJson(reader: JsonReader): ModelConfigMoshi {
    var version: Int? = null
    var lastUpdated: String? = null
    var modelTypes: List<DeviceModelTypeMoshi>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // The index follows the order in options, so "last_updated" yields 1 and an unlisted key
      // yields -1.
      when (reader.selectName(options)) {
        0 -> {
          // version
          version = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version", "version",
              reader)
        }
        1 -> {
          // last_updated
          lastUpdated = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastUpdated",
              "last_updated", reader)
        }
        2 -> {
          // model_types
          modelTypes = listAdapter.fromJson(reader) ?: throw Util.unexpectedNull("modelTypes",
              "model_types", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping both the name and the value keeps the reader positioned at the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If version and last_updated are present but model_types is absent, the first two checks pass
    // and the third throws.
    if (version == null) {
      throw Util.missingProperty("version", "version", reader)
    }
    if (lastUpdated == null) {
      throw Util.missingProperty("lastUpdated", "last_updated", reader)
    }
    if (modelTypes == null) {
      throw Util.missingProperty("modelTypes", "model_types", reader)
    }
    return ModelConfigMoshi(version, lastUpdated, modelTypes)
  }

  /**
   * Throws before writing anything; callers that need a JSON null must use nullSafe().
   */
  override fun toJson(writer: JsonWriter, value_: ModelConfigMoshi?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("version")
    intAdapter.toJson(writer, value_.version)
    writer.name("last_updated")
    stringAdapter.toJson(writer, value_.lastUpdated)
    writer.name("model_types")
    listAdapter.toJson(writer, value_.modelTypes)
    writer.endObject()
  }
}
