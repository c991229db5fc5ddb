/*
 * Reads and writes ScheduleInfo as an object with one optional "region" key, and hands the inner
 * object to the ScheduleRegionInfo adapter. fromJson records in a bitmask whether the key was
 * seen. It then builds the instance through the Kotlin synthetic default-arguments constructor,
 * which is looked up by reflection once and cached.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ScheduleInfoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ScheduleInfo>() {
    private val options: JsonReader.Options = JsonReader.Options.of("region")

    private val nullableScheduleRegionInfoAdapter: JsonAdapter<ScheduleRegionInfo?> =
        moshi.adapter(
            ScheduleRegionInfo::class.java,
            emptySet(),
            "region"
        )

    @Volatile
    private var constructorRef: Constructor<ScheduleInfo>? = null

    override fun toString(): String = buildString(34) {
        append("GeneratedJsonAdapter(").append("ScheduleInfo").append(')')
    }

    override fun fromJson(reader: JsonReader): ScheduleInfo {
        reader.beginObject()

        var region: ScheduleRegionInfo? = null
        // All bits start set, which means "use the default". Bit 0 is cleared when "region" is
        // read, so an explicit JSON null is kept while an absent key takes the declared default.
        var mask0 = -1

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    region = nullableScheduleRegionInfoAdapter.fromJson(reader)
                    mask0 = mask0 and -2
                }
            }
        }

        reader.endObject()
        // Concurrent first calls may each look up the constructor, and the volatile field
        // publishes whichever one is stored last.
        val constructor = constructorRef ?: run {
            ScheduleInfo::class.java.getDeclaredConstructor(
                ScheduleRegionInfo::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also {
                constructorRef = it
            }
        }
        // The trailing null fills the DefaultConstructorMarker slot. With mask -1 the region
        // default applies, and with -2 the value that was read is used.
        return constructor.newInstance(region, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value: ScheduleInfo?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("region")
        nullableScheduleRegionInfoAdapter.toJson(writer, value.region)
        writer.endObject()
    }
}
