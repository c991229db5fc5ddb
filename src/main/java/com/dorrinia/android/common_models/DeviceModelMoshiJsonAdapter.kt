/*
 * Converts DeviceModelMoshi to and from JSON, using one Int adapter for both ids and one String
 * adapter for both names. fromJson walks the object's keys, routes each recognised one by its
 * index in options and skips the rest. Only after the object closes does it require that all four
 * values were seen. toJson writes the four keys in the constructor's order.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DeviceModelMoshiJsonAdapter(
        moshi: Moshi
    ) : JsonAdapter<DeviceModelMoshi>() {
    /**
     * The order here fixes indices 0 to 3 used in fromJson. Reordering one without the other
     * assigns values to the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("model_id",
        "model_name",
        "manufacturer_id",
        "manufacturer_name")

    /**
     * Shared by modelId and manufacturerId. Moshi's int adapter rejects fractional or out-of-range
     * numbers, such as 1.5 or 3000000000, with a JsonDataException.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(),
        "modelId")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "modelName")

    override fun fromJson(reader: JsonReader): DeviceModelMoshi {
        // Nullable locals let a missing key be told apart from a genuine 0 or empty string.
        var modelId: Int? = null
        var modelName: String? = null
        var manufacturerId: Int? = null
        var manufacturerName: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> modelId = this.intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("modelId", "model_id", reader)
                1 -> modelName = this.stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("modelName", "model_name", reader)
                2 -> manufacturerId = this.intAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("manufacturerId", "manufacturer_id", reader)
                3 -> manufacturerName = this.stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("manufacturerName", "manufacturer_name", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // For example, {"model_id":7,"model_name":"X","manufacturer_id":2} ends the loop with
        // manufacturerName still null and throws missingProperty for manufacturer_name.
        return DeviceModelMoshi(
            modelId = modelId ?: throw Util.missingProperty("modelId", "model_id", reader),
            modelName = modelName ?: throw Util.missingProperty("modelName", "model_name", reader),
            manufacturerId = manufacturerId ?: throw Util.missingProperty("manufacturerId",
                "manufacturer_id", reader),
            manufacturerName = manufacturerName ?: throw Util.missingProperty("manufacturerName",
                "manufacturer_name", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: DeviceModelMoshi?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("model_id")
        this.intAdapter.toJson(writer, value.modelId)
        writer.name("model_name")
        this.stringAdapter.toJson(writer, value.modelName)
        writer.name("manufacturer_id")
        this.intAdapter.toJson(writer, value.manufacturerId)
        writer.name("manufacturer_name")
        this.stringAdapter.toJson(writer, value.manufacturerName)
        writer.endObject()
    }

    /**
     * 38 = 21 prefix characters + 16 for DeviceModelMoshi + 1 closing parenthesis.
     */
    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("DeviceModelMoshi").append(')')
    }
}
