/*
 * Reads and writes ScheduleRegionInfo, mapping the JSON "regions" array to its data list. It uses
 * a Moshi adapter for a List of ScheduleRegionData built with Types.newParameterizedType. As in
 * the ScheduleInfo adapter, a bitmask marks whether the key appeared, and the instance comes from
 * the cached synthetic default-arguments constructor. An absent key therefore yields the declared
 * default of null.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ScheduleRegionInfoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ScheduleRegionInfo>() {
    private val options: JsonReader.Options = JsonReader.Options.of("regions")

    /**
     * Each list element goes through the ScheduleRegionData adapter, so one bad entry fails the
     * whole read.
     */
    private val nullableListOfScheduleRegionDataAdapter: JsonAdapter<List<ScheduleRegionData>?> =
        moshi.adapter(
            Types.newParameterizedType(
                List::class.java,
                ScheduleRegionData::class.java
            ),
            emptySet(),
            "data"
        )

    @Volatile
    private var constructorRef: Constructor<ScheduleRegionInfo>? = null

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("ScheduleRegionInfo").append(')')
    }

    override fun fromJson(reader: JsonReader): ScheduleRegionInfo {
        reader.beginObject()

        var data: List<ScheduleRegionData>? = null
        var mask0 = -1

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    data = nullableListOfScheduleRegionDataAdapter.fromJson(reader)
                    // Clearing bit 0 tells the constructor to keep this value, even when it is an
                    // explicit null.
                    mask0 = mask0 and -2
                }
            }
        }

        reader.endObject()
        val constructor = constructorRef ?: run {
            ScheduleRegionInfo::class.java.getDeclaredConstructor(
                List::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also {
                constructorRef = it
            }
        }
        // The null argument fills the DefaultConstructorMarker slot that the synthetic constructor
        // requires.
        return constructor.newInstance(data, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value: ScheduleRegionInfo?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("regions")
        nullableListOfScheduleRegionDataAdapter.toJson(writer, value.data)
        writer.endObject()
    }
}
