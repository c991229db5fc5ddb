/*
 * Converts DeviceModelTypeMoshi to and from a JSON object whose model value is itself an object.
 * Both directions hand that nested object to an adapter obtained from the same Moshi instance, so
 * its rules for required keys apply inside model. This class only checks that model and type are
 * present and non-null.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DeviceModelTypeMoshiJsonAdapter(
        moshi: Moshi
    ) : JsonAdapter<DeviceModelTypeMoshi>() {
    private val options: JsonReader.Options = JsonReader.Options.of("model",
        "type")

    /**
     * Looked up once at construction and reused. An error inside the nested object comes from this
     * adapter's call, before the outer presence checks run.
     */
    private val modelAdapter: JsonAdapter<DeviceModelMoshi> =
        moshi.adapter<DeviceModelMoshi>(DeviceModelMoshi::class.java, emptySet(), "model")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "type")

    override fun fromJson(reader: JsonReader): DeviceModelTypeMoshi {
        var model: DeviceModelMoshi? = null
        var type: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                0 -> model = this.modelAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("model", "model", reader)
                1 -> type = this.stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("type", "type", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A document with type but no model key fails here with missingProperty for model, even if
        // type was valid.
        return DeviceModelTypeMoshi(
            model = model ?: throw Util.missingProperty("model", "model", reader),
            type = type ?: throw Util.missingProperty("type", "type", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: DeviceModelTypeMoshi?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("model")
        this.modelAdapter.toJson(writer, value.model)
        writer.name("type")
        this.stringAdapter.toJson(writer, value.type)
        writer.endObject()
    }

    /**
     * 42 = 21 prefix characters + 20 for DeviceModelTypeMoshi + 1 closing parenthesis.
     */
    override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("DeviceModelTypeMoshi").append(')')
    }
}
