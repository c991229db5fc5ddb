/*
 * Converts SupplyDetailMoshi to and from JSON, covering the five constructor properties and the
 * body property type. fromJson collects values by option index, builds the object from the five
 * required values, and then overwrites type only if the JSON carried one. toJson writes all six
 * keys. Adapters are shared by value type: longAdapter serves both duration and usage_time, and
 * nameAdapter serves both name and created.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SupplyDetailMoshiJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SupplyDetailMoshi>() {
    /**
     * Index 5, "type", has no constructor parameter; its value is applied after construction.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("supply_id", "name", "duration",
            "usage_time", "created", "type")

    private val supplyIdAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
            "supplyId")

    private val nameAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "name")

    /**
     * Reused for both Long fields; "duration" is only the name passed to Moshi when the adapter is
     * looked up.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
            "duration")

    private val typeAdapter: JsonAdapter<SupplyType> = moshi.adapter(SupplyType::class.java,
            emptySet(), "type")

    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("SupplyDetailMoshi").append(')') }

    /**
     * Every key except "type" must appear with a non-null value. A repeated key keeps its last
     * value, and an unknown key is skipped together with its whole value.
     */
    override fun fromJson(reader: JsonReader): SupplyDetailMoshi {
        var supplyId: Int? = null
        var name: String? = null
        var duration: Long? = null
        var usageTime: Long? = null
        var created: String? = null
        var type: SupplyType? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    supplyId = supplyIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull("supplyId",
                            "supply_id", reader)
                }
                1 -> name = nameAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                        "name", reader)
                2 -> {
                    duration = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("duration",
                            "duration", reader)
                }
                3 -> {
                    usageTime = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("usageTime",
                            "usage_time", reader)
                }
                // created is read as a plain String through the shared String adapter; no date
                // parsing happens here.
                4 -> {
                    created = nameAdapter.fromJson(reader) ?: throw Util.unexpectedNull("created",
                            "created", reader)
                }
                5 -> {
                    type = typeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type",
                            "type", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The constructor first sets type from name through SupplyType.parse, and apply then
        // replaces it when the JSON held a "type". Without "type" the parsed value stays; with it,
        // the JSON value wins even if it disagrees with name.
        return SupplyDetailMoshi(
            supplyId = supplyId ?: throw Util.missingProperty("supplyId", "supply_id",reader),
                    name = name ?: throw Util.missingProperty("name", "name", reader),
                    duration = duration ?: throw Util.missingProperty("duration", "duration",
                            reader),
                    usageTime = usageTime ?: throw Util.missingProperty("usageTime", "usage_time",
                            reader),
                    created = created ?: throw Util.missingProperty("created", "created", reader)
        ).apply {  this.type = type ?: this.type}
    }

    override fun toJson(writer: JsonWriter, value_: SupplyDetailMoshi?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("supply_id")
        supplyIdAdapter.toJson(writer, value_.supplyId)
        writer.name("name")
        nameAdapter.toJson(writer, value_.name)
        writer.name("duration")
        longAdapter.toJson(writer, value_.duration)
        writer.name("usage_time")
        longAdapter.toJson(writer, value_.usageTime)
        writer.name("created")
        nameAdapter.toJson(writer, value_.created)
        // Writing type lets a value set after construction survive a read back, since fromJson
        // prefers it over the one parsed from name.
        writer.name("type")
        typeAdapter.toJson(writer, value_.type)
        writer.endObject()
    }
}
