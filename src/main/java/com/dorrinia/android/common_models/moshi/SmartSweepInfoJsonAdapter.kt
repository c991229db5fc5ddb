/*
 * Converts SmartSweepInfo to and from a JSON object with one optional key, "rooms", whose list
 * goes through a parameterized List<ScheduleRegionData> adapter from Moshi. fromJson records in
 * mask0 whether the key appeared. If it did, fromJson calls the constructor directly. If it is
 * absent, fromJson calls the cached synthetic defaults constructor, so the class's default
 * applies.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SmartSweepInfoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SmartSweepInfo>() {
    private val options: JsonReader.Options = JsonReader.Options.of("rooms")

    /**
     * Element conversion is left to the adapter Moshi supplies for ScheduleRegionData; the type is
     * nullable, so a JSON null for rooms is kept.
     */
    private val roomsAdapter: JsonAdapter<List<ScheduleRegionData>?> = moshi.adapter(
        Types.newParameterizedType(
            List::class.java,
            ScheduleRegionData::class.java
        ), emptySet(), "rooms"
    )

    @Volatile
    private var constructorRef: Constructor<SmartSweepInfo>? = null

    override fun fromJson(reader: JsonReader): SmartSweepInfo {
        reader.beginObject()
        var mask0 = -1
        var rooms: List<ScheduleRegionData>? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    rooms = roomsAdapter.fromJson(reader)
                    mask0 = mask0 and 1.inv()
                }
            }
        }
        reader.endObject()
        // Reading "rooms" clears bit 0 and gives 0xfffffffe. When the key is absent, mask0 stays
        // -1, and the reflective path fills rooms with its default of null, the same value an
        // explicit JSON null yields.
        if (mask0 == 0xfffffffe.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly.
            return SmartSweepInfo(
                rooms = rooms
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor.
            @Suppress("UNCHECKED_CAST")
            val constructor = this.constructorRef ?: SmartSweepInfo::class.java.getDeclaredConstructor(
                List::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
            // mask0 is passed so that its still-set bit 0 tells the defaults constructor to ignore
            // the rooms argument.
            return constructor.newInstance(
                rooms,
                mask0,
                /* DefaultConstructorMarker */ null
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value_: SmartSweepInfo?
    ) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("rooms")
        roomsAdapter.toJson(writer, value_.rooms)
        writer.endObject()
    }

    /**
     * 36 is the exact output length: 21 + 14 + 1.
     */
    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(")
        append("SmartSweepInfo")
        append(')')
    }
}
