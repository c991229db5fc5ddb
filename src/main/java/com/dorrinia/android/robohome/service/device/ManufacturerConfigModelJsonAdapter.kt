/*
 * Converts between ManufacturerConfigModel and a JSON object with the keys "manufacturer_id",
 * "manufacturer" and "models". fromJson reads the keys in any order and hands each value to its
 * own adapter, which is obtained from the Moshi instance once, at construction. It skips unknown
 * keys and then builds the model, throwing if any of the three fields is absent or null. toJson
 * writes the three keys in a fixed order.
 */
package com.dorrinia.android.robohome.service.device

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class ManufacturerConfigModelJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ManufacturerConfigModel>() {

    /**
     * The position of each name here is the index that selectName returns, so reordering these
     * strings changes which branch below receives which value.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("manufacturer_id", "manufacturer", "models")

    private val manufacturerIdAdapter: JsonAdapter<Int> = moshi.adapter(
        Int::class.java,
        emptySet(),
        "manufacturerId"
    )

    private val manufacturerNameAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(),
        "manufacturerName"
    )

    private val modelsAdapter: JsonAdapter<Array<DeviceConfigModel>> = moshi.adapter(
        Types.arrayOf(DeviceConfigModel::class.java),
        emptySet(),
        "models"
    )

    override fun toString(): String = buildString(45) {
        append("GeneratedJsonAdapter(")
        append("ManufacturerConfigModel")
        append(')')
    }

    override fun fromJson(reader: JsonReader): ManufacturerConfigModel {
        var manufacturerId: Int? = null
        var manufacturerName: String? = null
        var models: Array<DeviceConfigModel>? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for a name not in options, and both that name and its value
            // are skipped. A repeated known key overwrites the earlier value, so the last one
            // wins.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                // An explicit JSON null fails here with unexpectedNull, while a key that never
                // appears is reported after the loop with missingProperty.
                0 -> manufacturerId = manufacturerIdAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("manufacturerId", "manufacturer_id", reader)

                1 -> manufacturerName = manufacturerNameAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("manufacturerName", "manufacturer", reader)

                2 -> models = modelsAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("models", "models", reader)
            }
        }
        reader.endObject()

        // Any field still null at this point means its key never appeared, so construction fails
        // instead of producing a partial model.
        return ManufacturerConfigModel(
            manufacturerId = manufacturerId ?: throw Util.missingProperty(
                "manufacturerId",
                "manufacturer_id",
                reader
            ),
            manufacturerName = manufacturerName ?: throw Util.missingProperty(
                "manufacturerName",
                "manufacturer",
                reader
            ),
            models = models ?: throw Util.missingProperty("models", "models", reader)
        )
    }

    /**
     * A null value is rejected, so callers writing nullable values must wrap this adapter with
     * nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: ManufacturerConfigModel?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("manufacturer_id")
        manufacturerIdAdapter.toJson(writer, value_.manufacturerId)
        writer.name("manufacturer")
        manufacturerNameAdapter.toJson(writer, value_.manufacturerName)
        writer.name("models")
        modelsAdapter.toJson(writer, value_.models)
        writer.endObject()
    }
}
