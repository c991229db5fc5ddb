/*
 * Converts DeviceComponentMoshi to and from a JSON object using one shared String adapter. Reading
 * puts each known key's value into a nullable local and skips unknown keys. The object is built
 * only after the closing brace, so all three keys must appear with non-null strings. Writing emits
 * the three keys in a fixed order.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class DeviceComponentMoshiJsonAdapter(
        moshi: Moshi
    ) : JsonAdapter<DeviceComponentMoshi>() {
    /**
     * selectName returns the index of a name in this list, so the when branches in fromJson must
     * keep the same order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("component_name",
        "hardware",
        "software")

    /**
     * One adapter serves all three string properties, even though the lookup is labelled with
     * componentName.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
        emptySet(), "componentName")

    override fun fromJson(reader: JsonReader): DeviceComponentMoshi {
        var componentName: String? = null
        var hardware: String? = null
        var software: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                // An explicit JSON null fails here with unexpectedNull. A repeated key simply
                // overwrites the earlier value.
                0 -> componentName = this.stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("componentName", "component_name", reader)
                1 -> hardware = this.stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("hardware", "hardware", reader)
                2 -> software = this.stringAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("software", "software", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Absent keys are caught only here: for example {"hardware":"a","software":"b"} throws
        // missingProperty for componentName.
        return DeviceComponentMoshi(
            componentName = componentName ?: throw Util.missingProperty("componentName",
                "component_name", reader),
            hardware = hardware ?: throw Util.missingProperty("hardware", "hardware", reader),
            software = software ?: throw Util.missingProperty("software", "software", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: DeviceComponentMoshi?) {
        // A null value is rejected outright, so a nullable use of this type needs the adapter
        // wrapped with nullSafe().
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("component_name")
        this.stringAdapter.toJson(writer, value.componentName)
        writer.name("hardware")
        this.stringAdapter.toJson(writer, value.hardware)
        writer.name("software")
        this.stringAdapter.toJson(writer, value.software)
        writer.endObject()
    }

    /**
     * Capacity 42 is the exact length: 21 for the prefix, 20 for the class name and 1 for the
     * parenthesis.
     */
    override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("DeviceComponentMoshi").append(')')
    }
}
