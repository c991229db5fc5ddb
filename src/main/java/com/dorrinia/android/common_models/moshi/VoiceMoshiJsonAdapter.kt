/*
 * Converts VoiceMoshi to and from a JSON object with Moshi's streaming reader and writer. The
 * constructor takes one delegate adapter per value type from the given Moshi instance, and both
 * directions send every field through them. fromJson matches each key against a fixed name table
 * and holds each value in a nullable local. It builds VoiceMoshi only after the object closes,
 * throwing for required keys that never appeared, and toJson writes all fifteen keys in the
 * table's order.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class VoiceMoshiJsonAdapter(moshi: Moshi) : JsonAdapter<VoiceMoshi>() {
    /**
     * Each name's position is the index selectName returns, so the branches in fromJson depend on
     * this order: "model_id" is the eighth entry, index 7, which the when maps to modelId.
     * Inserting or reordering a name here without renumbering those branches stores values in the
     * wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "voice_id", "voice_name", "description", "checksum", "size", "gender",
        "language", "model_id", "model_name", "manufacturer_id", "manufacturer_name",
        "version", "properties", "created", "last_updated")
    /**
     * The third argument names the field for Moshi's error reporting; this one adapter serves
     * every required String field, not just voiceId.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "voiceId")
    /**
     * This adapter is declared nullable, so a JSON null for description is kept as null instead of
     * being rejected.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "description")
    /**
     * Shared by size, modelId, manufacturerId and version.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "size")
    /**
     * DeviceVoicePropertiesMoshi is decoded by whatever adapter Moshi resolves for it, and a null
     * result is stored as is.
     */
    private val propertiesAdapter: JsonAdapter<DeviceVoicePropertiesMoshi?> =
        moshi.adapter(DeviceVoicePropertiesMoshi::class.java, emptySet(), "properties")

    override fun fromJson(reader: JsonReader): VoiceMoshi {
        // Every local starts as null, which is how the code later tells a key that never appeared
        // from one that did; if a key is repeated, the later value overwrites the earlier one.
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
            // An unknown key yields -1, and a known required key whose value is JSON null fails at
            // once through Util.unexpectedNull.
            when (reader.selectName(options)) {
                0 -> voiceId = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("voiceId", "voice_id", reader)
                1 -> voiceName = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("voiceName", "voice_name", reader)
                // There is no null check for description or properties, so a null or absent value
                // leaves the local null.
                2 -> description = nullableStringAdapter.fromJson(reader)
                3 -> checksum = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("checksum", "checksum", reader)
                4 -> size = intAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("size", "size", reader)
                5 -> gender = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("gender", "gender", reader)
                6 -> language = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("language", "language", reader)
                7 -> modelId = intAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("modelId", "model_id", reader)
                8 -> modelName = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("modelName", "model_name", reader)
                9 -> manufacturerId = intAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("manufacturerId", "manufacturer_id", reader)
                10 -> manufacturerName = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("manufacturerName", "manufacturer_name", reader)
                11 -> version = intAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("version", "version", reader)
                12 -> properties = propertiesAdapter.fromJson(reader)
                13 -> created = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("created", "created", reader)
                14 -> lastUpdated = stringAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("lastUpdated", "last_updated", reader)
                -1 -> {
                    // The name and its whole value are skipped, nested content included, so extra
                    // keys are ignored rather than failing the parse.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // Required fields are checked only after the object closes, and a missing one is reported
        // with its Kotlin and JSON names, e.g. an object lacking "model_id" throws for
        // modelId/model_id.
        reader.endObject()
        return VoiceMoshi(
            voiceId = voiceId ?: throw Util.missingProperty("voiceId", "voice_id", reader),
            voiceName = voiceName
                ?: throw Util.missingProperty("voiceName", "voice_name", reader),
            description = description,
            checksum = checksum ?: throw Util.missingProperty("checksum", "checksum", reader),
            size = size ?: throw Util.missingProperty("size", "size", reader),
            gender = gender ?: throw Util.missingProperty("gender", "gender", reader),
            language = language ?: throw Util.missingProperty("language", "language", reader),
            modelId = modelId ?: throw Util.missingProperty("modelId", "model_id", reader),
            modelName = modelName
                ?: throw Util.missingProperty("modelName", "model_name", reader),
            manufacturerId = manufacturerId
                ?: throw Util.missingProperty("manufacturerId", "manufacturer_id", reader),
            manufacturerName = manufacturerName
                ?: throw Util.missingProperty("manufacturerName", "manufacturer_name", reader),
            version = version ?: throw Util.missingProperty("version", "version", reader),
            properties = properties,
            created = created ?: throw Util.missingProperty("created", "created", reader),
            lastUpdated = lastUpdated ?:
                                    throw Util.missingProperty("lastUpdated", "last_updated", reader),
        )
    }

    /**
     * Both nullable fields are handed to their adapters even when null, so how a null appears in
     * the output depends on those adapters and the writer's settings.
     */
    override fun toJson(writer: JsonWriter, value: VoiceMoshi?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("voice_id")
        stringAdapter.toJson(writer, value.voiceId)
        writer.name("voice_name")
        stringAdapter.toJson(writer, value.voiceName)
        writer.name("description")
        nullableStringAdapter.toJson(writer, value.description)
        writer.name("checksum")
        stringAdapter.toJson(writer, value.checksum)
        writer.name("size")
        intAdapter.toJson(writer, value.size)
        writer.name("gender")
        stringAdapter.toJson(writer, value.gender)
        writer.name("language")
        stringAdapter.toJson(writer, value.language)
        writer.name("model_id")
        intAdapter.toJson(writer, value.modelId)
        writer.name("model_name")
        stringAdapter.toJson(writer, value.modelName)
        writer.name("manufacturer_id")
        intAdapter.toJson(writer, value.manufacturerId)
        writer.name("manufacturer_name")
        stringAdapter.toJson(writer, value.manufacturerName)
        writer.name("version")
        intAdapter.toJson(writer, value.version)
        writer.name("properties")
        propertiesAdapter.toJson(writer, value.properties)
        writer.name("created")
        stringAdapter.toJson(writer, value.created)
       writer.name("last_updated")
        stringAdapter.toJson(writer, value.lastUpdated)
       writer.endObject()
    }

    /**
     * Yields "GeneratedJsonAdapter(VoiceMoshi)", exactly 32 characters, which matches the
     * builder's initial capacity.
     */
    override fun toString(): String = buildString(32) {
        append("GeneratedJsonAdapter(").append("VoiceMoshi").append(')')
    }
}
