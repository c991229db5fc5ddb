/*
 * Converts VoiceMoshi objects to and from JSON objects with Moshi. Field adapters are built once
 * from the Moshi instance and shared by both directions. Reading matches each key to an index in a
 * fixed table, stores the value in a local slot, and builds the object only after the closing
 * brace so that missing keys can be reported. Writing emits all fifteen keys in the same order as
 * the table.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util.missingProperty
import com.squareup.moshi.internal.Util.unexpectedNull

class VoiceMoshiJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<VoiceMoshi>() {
  /**
   * selectName returns the position in this list, such as 7 for "model_id", so reordering or
   * inserting entries shifts the indices that the branches in fromJson depend on.
   */
  private val options: JsonReader.Options =
    JsonReader.Options.of(
      "voice_id",
      "voice_name",
      "description",
      "checksum",
      "size",
      "gender",
      "language",
      "model_id",
      "model_name",
      "manufacturer_id",
      "manufacturer_name",
      "version",
      "properties",
      "created",
      "last_updated",
    )

  /**
   * Shared by all nine required string fields; the last argument only names a field for Moshi's
   * diagnostics.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "voiceId")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "description")

  /**
   * Shared by the four required numeric fields: size, modelId, manufacturerId and version.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "size")

  /**
   * Reading and writing of the nested properties object is delegated to whatever adapter Moshi
   * supplies for DeviceVoicePropertiesMoshi.
   */
  private val propertiesAdapter: JsonAdapter<DeviceVoicePropertiesMoshi?> =
    moshi.adapter(DeviceVoicePropertiesMoshi::class.java, emptySet(), "properties")

  /**
   * Reads one JSON object; key order does not matter, and a repeated key keeps its last value
   * because each branch overwrites its slot.
   */
  override fun fromJson(reader: JsonReader): VoiceMoshi {
    // Every slot starts as null, so afterwards null means the key never appeared, or for the two
    // optional fields that it held null.
    var voiceId: String? = null
    var voiceName: String? = null
    var description: String? = null
    var checksum: String? = null
    var size: Int? = null
    var gender: String? = null
    var language: String? = null
    var modelId: Int? = null
    var modelName: String? = null
    var manufacturerId: Int? = null
    var manufacturerName: String? = null
    var version: Int? = null
    var properties: DeviceVoicePropertiesMoshi? = null
    var created: String? = null
    var lastUpdated: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Each index maps to one field, and -1 marks any key not in options.
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null for a required field fails right away with unexpectedNull, before the rest
          // of the object is read.
          voiceId =
            stringAdapter.fromJson(reader) ?: throw unexpectedNull("voiceId", "voice_id", reader)
          continue
        }

        1 -> {
          voiceName =
            stringAdapter.fromJson(reader) ?: throw unexpectedNull("voiceName", "voice_name", reader)
        }

        2 -> {
          // Nullable fields take null or absence without error.
          description = nullableStringAdapter.fromJson(reader)
        }

        3 -> {
          checksum =
            stringAdapter.fromJson(reader) ?: throw unexpectedNull("checksum", "checksum", reader)
        }

        4 -> {
          size =
            intAdapter.fromJson(reader) ?: throw unexpectedNull("size", "size", reader)
        }

        5 -> {
          gender =
            stringAdapter.fromJson(reader) ?: throw unexpectedNull("gender", "gender", reader)
        }

        6 -> {
          language =
            stringAdapter.fromJson(reader) ?: throw unexpectedNull("language", "language", reader)
        }

        7 -> {
          modelId =
            intAdapter.fromJson(reader) ?: throw unexpectedNull("modelId", "model_id", reader)
        }

        8 -> {
          modelName =
            stringAdapter.fromJson(reader) ?: throw unexpectedNull("modelName", "model_name", reader)
        }

        9 -> {
          manufacturerId =
            intAdapter.fromJson(reader) ?: throw unexpectedNull("manufacturerId", "manufacturer_id", reader)
        }

        10 -> {
          manufacturerName =
            stringAdapter.fromJson(reader)
              ?: throw unexpectedNull("manufacturerName", "manufacturer_name", reader)
        }

        11 -> {
          version =
            intAdapter.fromJson(reader) ?: throw unexpectedNull("version", "version", reader)
        }

        12 -> {
          // Left null when the key is absent, which the constructor accepts.
          properties = propertiesAdapter.fromJson(reader)
        }

        13 -> {
          created =
            stringAdapter.fromJson(reader) ?: throw unexpectedNull("created", "created", reader)
        }

        14 -> {
          lastUpdated =
            stringAdapter.fromJson(reader) ?: throw unexpectedNull("lastUpdated", "last_updated", reader)
        }

        -1 -> {
          // Both the name and its whole value, including any nested object or array, must be
          // skipped to keep the reader in step for the next key.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // Closing the object first means the missing-field checks below run only after every key has
    // been seen.
    reader.endObject()
    // Each required slot still null here throws missingProperty; for example an object without
    // "size" fails at the size argument even if all other keys are valid.
    return VoiceMoshi(
      voiceId =
        voiceId
          ?: throw missingProperty("voiceId", "voice_id", reader),
      voiceName =
        voiceName
          ?: throw missingProperty("voiceName", "voice_name", reader),
      checksum =
        checksum
          ?: throw missingProperty("checksum", "checksum", reader),
      size =
        size
          ?: throw missingProperty("size", "size", reader),
      gender =
        gender
          ?: throw missingProperty("gender", "gender", reader),
      language =
        language
          ?: throw missingProperty("language", "language", reader),
      modelId =
        modelId
          ?: throw missingProperty("modelId", "model_id", reader),
      modelName =
        modelName
          ?: throw missingProperty("modelName", "model_name", reader),
      manufacturerId =
        manufacturerId
          ?: throw missingProperty("manufacturerId", "manufacturer_id", reader),
      manufacturerName =
        manufacturerName
          ?: throw missingProperty("manufacturerName", "manufacturer_name", reader),
      version =
        version
          ?: throw missingProperty("version", "version", reader),
      created =
        created
          ?: throw missingProperty("created", "created", reader),
      lastUpdated =
        lastUpdated
          ?: throw missingProperty("lastUpdated", "last_updated", reader),
      properties = properties,
      description = description,
    )
  }

  /**
   * Refuses a null value with a NullPointerException; callers that need null output must wrap the
   * adapter in nullSafe().
   */
  override fun toJson(writer: JsonWriter, value_: VoiceMoshi?) {
    if (value_ == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Every key is written in every case, even when description or properties hold null, with the
    // same names that options reads, so a written object can be read back.
    writer.beginObject()
    writer.name("voice_id")
    stringAdapter.toJson(writer, value_.voiceId)
    writer.name("voice_name")
    stringAdapter.toJson(writer, value_.voiceName)
    writer.name("description")
    nullableStringAdapter.toJson(writer, value_.description)
    writer.name("checksum")
    stringAdapter.toJson(writer, value_.checksum)
    writer.name("size")
    intAdapter.toJson(writer, value_.size)
    writer.name("gender")
    stringAdapter.toJson(writer, value_.gender)
    writer.name("language")
    stringAdapter.toJson(writer, value_.language)
    writer.name("model_id")
    intAdapter.toJson(writer, value_.modelId)
    writer.name("model_name")
    stringAdapter.toJson(writer, value_.modelName)
    writer.name("manufacturer_id")
    intAdapter.toJson(writer, value_.manufacturerId)
    writer.name("manufacturer_name")
    stringAdapter.toJson(writer, value_.manufacturerName)
    writer.name("version")
    intAdapter.toJson(writer, value_.version)
    writer.name("properties")
    // Delegates to the nested adapter, which receives the value even when it is null.
    propertiesAdapter.toJson(writer, value_.properties)
    writer.name("created")
    stringAdapter.toJson(writer, value_.created)
    writer.name("last_updated")
    stringAdapter.toJson(writer, value_.lastUpdated)
    writer.endObject()
  }

  /**
   * Returns a fixed label naming the target type, useful in logs and error messages.
   */
  override fun toString(): String = buildString(32) {
    append("GeneratedJsonAdapter(").append("VoiceMoshi").append(')')
  }
}
