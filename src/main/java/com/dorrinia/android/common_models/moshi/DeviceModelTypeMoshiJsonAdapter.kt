/*
 * Converts DeviceModelTypeMoshi to and from a JSON object with two required keys: model, a nested
 * object handled by the adapter Moshi supplies for DeviceModelMoshi, and type, a string. fromJson
 * gathers both into nullable locals and skips unknown keys. It builds the object after endObject
 * only when both keys were present.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * [DeviceModelTypeMoshi] 的 Moshi 生成式适配器；输入/输出 JSON 形如
 * `{"model":{...},"type":"..."}`。
 */
class DeviceModelTypeMoshiJsonAdapter(moshi: Moshi) :
    JsonAdapter<DeviceModelTypeMoshi>() {
    /**
     * Index 0 is model and 1 is type in fromJson's when.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "model",
        "type"
    )

    /**
     * The nested object is read and written entirely by this delegate, so its inner fields are
     * checked there, not in this class.
     */
    private val modelAdapter: JsonAdapter<DeviceModelMoshi> = moshi.adapter(
        DeviceModelMoshi::class.java, emptySet(), "model")
    private val typeAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java, emptySet(), "type")

    /**
     * 42 is the exact length: 21 characters of prefix, 20 of the class name and the closing
     * parenthesis.
     */
    override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("DeviceModelTypeMoshi").append(')')
    }

    override fun fromJson(reader: JsonReader): DeviceModelTypeMoshi {
        var model: DeviceModelMoshi? = null
        var type: kotlin.String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A null model or type fails at once; a repeated key replaces the earlier value.
                0 -> model = modelAdapter.fromJson(reader) ?: throw Util.unexpectedNull("model", "model",
                        reader)
                1 -> type = typeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
                        reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: {"type":"x"} leaves model null, so a missing-property error for model is
        // thrown.
        return DeviceModelTypeMoshi(
            model = model ?: throw Util.missingProperty("model", "model", reader),
            type = type ?: throw Util.missingProperty("type", "type", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: DeviceModelTypeMoshi?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("model")
        modelAdapter.toJson(writer, value.model)
        writer.name("type")
        typeAdapter.toJson(writer, value.type)
        writer.endObject()
    }
}
