/*
 * Converts DeviceModelMoshi to and from a JSON object with four required snake_case keys, two
 * integers and two strings. fromJson walks the keys in any order and uses each known key's index
 * in options to pick the shared adapter. It keeps the values in nullable locals until endObject,
 * then builds the object only if all four were seen. toJson writes the keys in the fixed order
 * model_id, model_name, manufacturer_id, manufacturer_name.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * [DeviceModelMoshi] 的 Moshi 生成式适配器；JSON 字段用 snake_case：`model_id`、`model_name`、
 * `manufacturer_id`、`manufacturer_name`。
 */
class DeviceModelMoshiJsonAdapter(moshi: Moshi) : JsonAdapter<DeviceModelMoshi>() {
    /**
     * The order fixes the indices in fromJson's when: 0 is model_id, 1 is model_name, 2 is
     * manufacturer_id and 3 is manufacturer_name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "model_id",
        "model_name",
        "manufacturer_id",
        "manufacturer_name"
    )

    /**
     * One adapter for the primitive int type serves both modelId and manufacturerId.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(
        Int::class.javaPrimitiveType!!, emptySet(), "modelId")
    /**
     * Shared by modelName and manufacturerName.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java, emptySet(), "modelName")

    /**
     * 38 is the exact result length: 21 characters of prefix, 16 of the class name and one closing
     * parenthesis.
     */
    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("DeviceModelMoshi").append(')')
    }

    override fun fromJson(reader: JsonReader): DeviceModelMoshi {
        // These locals are nullable, although the properties are not, so that null can mark a
        // field not yet read and absence can be detected after the loop.
        var modelId: kotlin.Int? = null
        var modelName: kotlin.String? = null
        var manufacturerId: kotlin.Int? = null
        var manufacturerName: kotlin.String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null fails immediately; a duplicated key is read again and the
                // last value wins.
                0 -> modelId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("modelId",
                        "model_id", reader)
                1 -> modelName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("modelName",
                        "model_name", reader)
                2 -> manufacturerId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("manufacturerId",
                        "manufacturer_id", reader)
                3 -> manufacturerName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("manufacturerName",
                        "manufacturer_name", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The unknown key and its whole value, nested objects included, are consumed,
                    // so extra fields are tolerated.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: {"model_id":1,"model_name":"A","manufacturer_id":2} ends the loop with
        // manufacturerName still null, so construction throws a missing-property error for
        // manufacturerName.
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
        // A null value is rejected here, so nullable values need the nullSafe wrapper that the
        // message names.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys come out in this order whatever order they had when the object was read.
        writer.beginObject()
        writer.name("model_id")
        intAdapter.toJson(writer, value.modelId)
        writer.name("model_name")
        stringAdapter.toJson(writer, value.modelName)
        writer.name("manufacturer_id")
        intAdapter.toJson(writer, value.manufacturerId)
        writer.name("manufacturer_name")
        stringAdapter.toJson(writer, value.manufacturerName)
        writer.endObject()
    }
}
