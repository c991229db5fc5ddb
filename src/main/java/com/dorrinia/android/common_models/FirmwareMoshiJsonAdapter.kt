/*
 * Converts JSON objects with snake_case keys into FirmwareMoshi and back, and requires all eleven
 * keys to be present. fromJson matches each key to its index in options, decodes the value with
 * one of three shared adapters built from the given Moshi, and stores it in a local nullable
 * holder. When the object ends, it builds the result or throws if any holder is still null. toJson
 * writes every property back under the same keys, in the same order.
 */
package com.dorrinia.android.common_models

import com.dorrinia.android.common_models.moshi.FirmwareMoshi
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class FirmwareMoshiJsonAdapter(moshi: Moshi) : JsonAdapter<FirmwareMoshi>() {
    /**
     * selectName returns an index into this list, so the when branches in fromJson depend on this
     * exact order. Inserting or removing a key shifts the meaning of every later branch number.
     */
    private val options = JsonReader.Options.of(
        "firmware_id",
        "manufacturer",
        "manufacturer_id",
        "model",
        "model_id",
        "firmware",
        "download_link",
        "checksum",
        "brief",
        "published",
        "date"
    )

    /**
     * Each of these adapters is shared by every field of its type, and the last argument only
     * labels the adapter for error messages.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "firmwareId")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "manufacturerId")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType, emptySet(), "published")

    override fun fromJson(reader: JsonReader): FirmwareMoshi {
        // Each holder stays null until its key is read, so a null after the loop means the key
        // never appeared.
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
        reader.beginObject()
        while (reader.hasNext()) {
            // When a name is not in options, selectName returns -1 and leaves the name unconsumed,
            // which is why the -1 branch must skip both the name and its value.
            when (reader.selectName(options)) {
                // An explicit JSON null throws unexpectedNull here rather than leaving the holder
                // null. A repeated key simply overwrites the earlier value.
                0 ->
                    firmwareId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "firmwareId",
                        "firmware_id",
                        reader
                    )
                1 ->
                    manufacturer = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "manufacturer",
                        "manufacturer",
                        reader
                    )
                2 ->
                    manufacturerId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "manufacturerId",
                        "manufacturer_id",
                        reader
                    )
                3 ->
                    model = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "model",
                        "model",
                        reader
                    )
                4 ->
                    modelId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "modelId",
                        "model_id",
                        reader
                    )
                5 ->
                    firmware = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "firmware",
                        "firmware",
                        reader
                    )
                6 ->
                    downloadLink = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "downloadLink",
                        "download_link",
                        reader
                    )
                7 ->
                    checksum = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "checksum",
                        "checksum",
                        reader
                    )
                8 ->
                    brief = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "brief",
                        "brief",
                        reader
                    )
                // Only a JSON boolean is accepted for published; a string such as "true" goes to
                // the boolean adapter as is.
                9 ->
                    published = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "published",
                        "published",
                        reader
                    )
                10 ->
                    date = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "date",
                        "date",
                        reader
                    )
                -1 -> {
                    // Unknown keys and their whole values, including nested objects, are
                    // discarded, so extra fields in the payload do not cause an error.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Any key that never appeared throws missingProperty, naming both the Kotlin and the JSON
        // name. For example, an object missing only "date" fails even though the other ten values
        // are valid.
        return FirmwareMoshi(
            firmwareId = firmwareId ?: throw Util.missingProperty("firmwareId", "firmware_id", reader),
            manufacturer = manufacturer ?: throw Util.missingProperty("manufacturer", "manufacturer", reader),
            manufacturerId = manufacturerId ?: throw Util.missingProperty(
                "manufacturerId",
                "manufacturer_id",
                reader
            ),
            model = model ?: throw Util.missingProperty("model", "model", reader),
            modelId = modelId ?: throw Util.missingProperty("modelId", "model_id", reader),
            firmware = firmware ?: throw Util.missingProperty("firmware", "firmware", reader),
            downloadLink = downloadLink ?: throw Util.missingProperty("downloadLink", "download_link", reader),
            checksum = checksum ?: throw Util.missingProperty("checksum", "checksum", reader),
            brief = brief ?: throw Util.missingProperty("brief", "brief", reader),
            published = published ?: throw Util.missingProperty("published", "published", reader),
            date = date ?: throw Util.missingProperty("date", "date", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: FirmwareMoshi?) {
        // This adapter never writes a JSON null itself, so a null value is rejected before
        // anything is written.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in the same order as options and all eleven are always emitted, so
        // fromJson reading this output back gives an equal object.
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
        // 25 + 10 is only the builder's starting capacity. Here it equals the text's length
        // exactly: "GeneratedJsonAdapter(" has 21 characters, "FirmwareMoshi" has 13 and ")" has
        // 1, which makes 35.
        val size = 25 + 10
        val sb = StringBuilder(size).apply {
            append("GeneratedJsonAdapter(")
            append("FirmwareMoshi")
            append(')')
        }
        return sb.toString()
    }
}
