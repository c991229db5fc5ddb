/*
 * Converts ScheduleInfo to and from a JSON object whose one recognised key, "region", is handled
 * by the adapter Moshi supplies for ScheduleRegionInfo. fromJson records in a bit mask whether
 * that key appeared. It then builds the result with the plain constructor, or with the Kotlin
 * default-argument constructor found once by reflection and cached. toJson writes the "region" key
 * every time.
 */
package com.dorrinia.android.common_models.moshi

import java.lang.reflect.Constructor
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ScheduleInfoJsonAdapter(moshi: Moshi) : JsonAdapter<ScheduleInfo>() {
    private val options: JsonReader.Options = JsonReader.Options.of("region")

    private val regionAdapter: JsonAdapter<ScheduleRegionInfo> =
        moshi.adapter(ScheduleRegionInfo::class.java, emptySet(), "region")

    @Volatile
    private var constructorRef: Constructor<ScheduleInfo>? = null

    override fun fromJson(reader: JsonReader): ScheduleInfo {
        reader.beginObject()
        // Bits still set in mask mark properties left to their default value.
        var mask = -1
        var region: ScheduleRegionInfo? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    region = regionAdapter.fromJson(reader)
                    mask = mask and 1.inv()
                }

                -1 -> {
                    // selectName leaves an unknown name unread, so both the name and its value are
                    // skipped here.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Only bit 0 is ever cleared, so -2 means "region" was present, even as JSON null. For {}
        // the mask stays -1 and the default is used.
        if (mask == -2) {
            return ScheduleInfo(region)
        }
        val localConstructor: Constructor<ScheduleInfo> =
            this.constructorRef
                ?: ScheduleInfo::class.java.getDeclaredConstructor(
                    ScheduleRegionInfo::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                )
                    .also { this.constructorRef = it }
        return localConstructor.newInstance(region, mask, null)
    }

    override fun toJson(writer: JsonWriter, value: ScheduleInfo?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("region")
        regionAdapter.toJson(writer, value.region)
        writer.endObject()
    }

    override fun toString(): String {
        // 34 matches the final length of 21 + 12 + 1 characters.
        return buildString(34) {
            append("GeneratedJsonAdapter(")
            append("ScheduleInfo")
            append(')')
        }
    }
}
