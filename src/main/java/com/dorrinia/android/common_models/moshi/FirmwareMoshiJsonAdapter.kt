/*
 * Converts FirmwareMoshi values to and from JSON objects with snake_case keys, using Moshi's
 * streaming reader and writer. fromJson reads keys in any order and maps each one to an index in a
 * fixed name list. It hands each value to a shared String, Int or Boolean adapter, skips unknown
 * keys, and builds the object only after the closing brace. All eleven properties are required,
 * and a JSON null for any of them is rejected. toJson writes every property back in one fixed key
 * order.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * JSON adapter for [FirmwareMoshi]
 *
 */
class FirmwareMoshiJsonAdapter(
        moshi: Moshi
) : JsonAdapter<FirmwareMoshi>() {
    /**
     * selectName returns a key's position in this list, so firmware_id is 0 and date is 10, or -1
     * if the key is not listed; the when branches in fromJson depend on this order, so adding or
     * reordering names means updating those branches too.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("firmware_id",
            "manufacturer", "manufacturer_id", "model", "model_id", "firmware",
            "download_link", "checksum", "brief", "published", "date")

    /**
     * One String adapter serves all eight String properties, not only the one named in the call,
     * and it is resolved once when the adapter is constructed.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            kotlin.collections.emptySet(), "firmwareId")

    /**
     * Shared by manufacturerId and modelId.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
            kotlin.collections.emptySet(), "manufacturerId")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
            kotlin.collections.emptySet(), "published")

    override fun fromJson(reader: JsonReader): FirmwareMoshi {
        reader.beginObject()
        // Every slot starts null so the final step can tell a key that never appeared from one
        // that did; a present key whose value is JSON null fails earlier, inside the loop.
        var firmwareId: String? = null
        var manufacturer: String? = null
        var manufacturerId: Int? = null
        var model: String? = null
        var modelId: Int? = null
        var firmware: String? = null
        var downloadLink: String? = null
        var checksum: String? = null
        var brief: String? = null
        var published: Boolean? = null
        var date: String? = null
        // A key that appears twice keeps its last value, because each branch simply overwrites its
        // slot.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // For {"firmware_id": null}, the adapter returns null and unexpectedNull reports
                // both the Kotlin name firmwareId and the JSON key firmware_id.
                0 -> firmwareId = stringAdapter.fromJson(reader) ?:
                                        throw Util.unexpectedNull("firmwareId", "firmware_id", reader)
                1 -> manufacturer = stringAdapter.fromJson(reader) ?:
                                        throw Util.unexpectedNull("manufacturer", "manufacturer", reader)
                2 -> manufacturerId = intAdapter.fromJson(reader) ?:
                                        throw Util.unexpectedNull("manufacturerId", "manufacturer_id", reader)
                3 -> model = stringAdapter.fromJson(reader) ?:
                                        throw Util.unexpectedNull("model", "model", reader)
                4 -> modelId = intAdapter.fromJson(reader) ?:
                                        throw Util.unexpectedNull("modelId", "model_id", reader)
                5 -> firmware = stringAdapter.fromJson(reader) ?:
                                        throw Util.unexpectedNull("firmware", "firmware", reader)
                6 -> downloadLink = stringAdapter.fromJson(reader) ?:
                                        throw Util.unexpectedNull("downloadLink", "download_link", reader)
                7 -> checksum = stringAdapter.fromJson(reader) ?:
                                        throw Util.unexpectedNull("checksum", "checksum", reader)
                8 -> brief = stringAdapter.fromJson(reader) ?:
                                        throw Util.unexpectedNull("brief", "brief", reader)
                9 -> published = booleanAdapter.fromJson(reader) ?:
                                        throw Util.unexpectedNull("published", "published", reader)
                10 -> date = stringAdapter.fromJson(reader) ?:
                                        throw Util.unexpectedNull("date", "date", reader)
                -1 -> {
                    // For {"extra": 1}, the key and then its value are both consumed, leaving the
                    // reader on the next key; without skipValue, the 1 would be read where a name
                    // is expected.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // Closing the object first means a missing property is reported only after the whole
        // object has been consumed.
        reader.endObject()
        // Properties are checked in argument order, so an object that lacks both model and date
        // fails on model.
        return FirmwareMoshi(
                firmwareId = firmwareId ?: throw Util.missingProperty("firmwareId",
                        "firmware_id", reader),
                manufacturer = manufacturer ?: throw Util.missingProperty("manufacturer",
                        "manufacturer", reader),
                manufacturerId = manufacturerId ?: throw Util.missingProperty("manufacturerId",
                        "manufacturer_id",
                        reader),
                model = model ?: throw Util.missingProperty("model", "model", reader),
                modelId = modelId ?: throw Util.missingProperty("modelId", "model_id",
                        reader),
                firmware = firmware ?: throw Util.missingProperty("firmware", "firmware",
                        reader),
                downloadLink = downloadLink ?: throw Util.missingProperty("downloadLink",
                        "download_link",
                        reader),
                checksum = checksum ?: throw Util.missingProperty("checksum", "checksum",
                        reader),
                brief = brief ?: throw Util.missingProperty("brief", "brief", reader),
                published = published ?: throw Util.missingProperty("published", "published",
                        reader),
                date = date ?: throw Util.missingProperty("date", "date", reader)
        )
    }

    /**
     * Writes all eleven keys in the fixed order below, whatever key order the input had.
     */
    override fun toJson(writer: JsonWriter, value: FirmwareMoshi?) {
        // A null value is refused here; as the message says, callers must wrap the adapter with
        // nullSafe() to write null.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("firmware_id")
        stringAdapter.toJson(writer, value.firmwareId)
        writer.name("manufacturer")
        stringAdapter.toJson(writer, value.manufacturer)
        writer.name("manufacturer_id")
        intAdapter.toJson(writer, value.manufacturerId)
        writer.name("model")
        stringAdapter.toJson(writer, value.model)
        writer.name("model_id")
        intAdapter.toJson(writer, value.modelId)
        writer.name("firmware")
        stringAdapter.toJson(writer, value.firmware)
        writer.name("download_link")
        stringAdapter.toJson(writer, value.downloadLink)
        writer.name("checksum")
        stringAdapter.toJson(writer, value.checksum)
        writer.name("brief")
        stringAdapter.toJson(writer, value.brief)
        writer.name("published")
        booleanAdapter.toJson(writer, value.published)
        writer.name("date")
        stringAdapter.toJson(writer, value.date)
        writer.endObject()
    }

    override fun toString(): String {
        // Produces GeneratedJsonAdapter(FirmwareMoshi), which is 21 + 13 + 1 = 35 characters and
        // exactly fills the builder's initial capacity.
        return StringBuilder(35).append("GeneratedJsonAdapter(").append("FirmwareMoshi").append(')').toString()
    }
}
