/*
 * Reads and writes SupplyDetailMoshi as a JSON object of six keys, reusing one String adapter for
 * name and created and one Long adapter for duration and usage_time. fromJson collects the values
 * in any order and builds the object from the five constructor keys. It then applies type, which
 * sits outside the constructor. toJson writes all six keys, including type.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SupplyDetailMoshiJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SupplyDetailMoshi>() {
    /**
     * The index order here fixes the branch numbers in fromJson, so type is 5.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("supply_id", "name",
            "duration", "usage_time", "created", "type")

    private val supplyIdAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaPrimitiveType,
            emptySet(), "supplyId")

    private val nameAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "name")

    private val durationAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.javaPrimitiveType,
            emptySet(), "duration")

    /**
     * How SupplyType maps to JSON depends on the adapter Moshi supplies for that type.
     */
    private val typeAdapter: JsonAdapter<SupplyType> = moshi.adapter<SupplyType>(SupplyType::class.java,
            emptySet(), "type")

    override fun toString(): String = "GeneratedJsonAdapter(SupplyDetailMoshi)"

    override fun fromJson(reader: JsonReader): SupplyDetailMoshi {
        var supplyId1: Int? = null
        var name1: String? = null
        var duration1: Long? = null
        var usageTime1: Long? = null
        var created1: String? = null
        // type1 stays null when the key is absent, which leaves the value derived from name in
        // place.
        var type1: SupplyType? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                 -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                 0 -> {
                    supplyId1 = supplyIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull("supplyId",
                            "supply_id", reader)
                }
                 1 -> {
                    name1 = nameAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                            "name", reader)
                }
                 2 -> {
                    duration1 = durationAdapter.fromJson(reader) ?: throw Util.unexpectedNull("duration",
                            "duration", reader)
                }
                 3 -> {
                    // usage_time shares the Long adapter with duration, and created shares the
                    // String adapter with name.
                    usageTime1 = durationAdapter.fromJson(reader) ?: throw Util.unexpectedNull("usageTime",
                            "usage_time", reader)
                }
                 4 -> {
                    created1 = nameAdapter.fromJson(reader) ?: throw Util.unexpectedNull("created",
                            "created", reader)
                }
                 5 -> {
                    // An explicit null type is an error, not a request to keep the derived value.
                    type1 = typeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type",
                            "type", reader)
                }
            }
        }
        reader.endObject()
        // The constructor runs first, so type is computed from name before any override.
        return SupplyDetailMoshi(
                supplyId = supplyId1 ?: throw Util.missingProperty("supplyId", "supply_id",
                        reader),
                name = name1 ?: throw Util.missingProperty("name", "name", reader),
                duration = duration1 ?: throw Util.missingProperty("duration", "duration",
                        reader),
                usageTime = usageTime1 ?: throw Util.missingProperty("usageTime", "usage_time",
                        reader),
                created = created1 ?: throw Util.missingProperty("created", "created", reader),
        ).apply {
            // For example, JSON with a name but no type keeps SupplyType.fromRawValue(name), while
            // a type key replaces it even if it disagrees with name.
            this.type = type1 ?: this.type
        }
    }

    override fun toJson(writer: JsonWriter, value_: SupplyDetailMoshi?) {
        if (value_ == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("supply_id")
        this.supplyIdAdapter.toJson(writer, value_.supplyId)
        writer.name("name")
        this.nameAdapter.toJson(writer, value_.name)
        writer.name("duration")
        this.durationAdapter.toJson(writer, value_.duration)
        writer.name("usage_time")
        this.durationAdapter.toJson(writer, value_.usageTime)
        writer.name("created")
        this.nameAdapter.toJson(writer, value_.created)
        // type is written even though it can be derived, so reading the JSON back keeps any
        // overridden value.
        writer.name("type")
        this.typeAdapter.toJson(writer, value_.type)
        writer.endObject()
    }
}
