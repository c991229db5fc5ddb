/*
 * Converts ScheduleRegionInfo to and from a JSON object with the single key "regions", a list
 * parsed element by element through the adapter Moshi resolves for ScheduleRegionData. A bit mask
 * tracks whether the key was seen. If it was, the plain constructor is used; otherwise the cached
 * default-argument constructor is invoked by reflection so the declared default fills regions.
 * toJson always writes the key.
 */
package com.dorrinia.android.common_models.moshi

import java.lang.reflect.Constructor
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class ScheduleRegionInfoJsonAdapter(moshi: Moshi) : JsonAdapter<ScheduleRegionInfo>() {

    private val options: JsonReader.Options = JsonReader.Options.of("regions")

    /**
     * The parameterized type asks Moshi for a List<ScheduleRegionData> adapter rather than one for
     * a raw List.
     */
    private val regionsAdapter: JsonAdapter<List<ScheduleRegionData>?> = moshi.adapter(
        Types.newParameterizedType(List::class.java, ScheduleRegionData::class.java),
        emptySet(),
        "regions"
    )

    @Volatile
    private var constructorRef: Constructor<ScheduleRegionInfo>? = null

    override fun fromJson(reader: JsonReader): ScheduleRegionInfo {
        reader.beginObject()
        // Bits still set in mask mark properties left to their default value.
        var mask = -1
        var regions: List<ScheduleRegionData>? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    regions = regionsAdapter.fromJson(reader)
                    mask = mask and 1.inv()
                }

                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // mask starts as -1 with all bits set, and clearing bit 0 gives -2, so this branch runs
        // exactly when "regions" appeared.
        if (mask == -2) {
            return ScheduleRegionInfo(regions)
        }
        val localConstructor: Constructor<ScheduleRegionInfo> = this.constructorRef
            ?: ScheduleRegionInfo::class.java.getDeclaredConstructor(
                List::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // The trailing null fills the marker parameter that distinguishes the synthetic
        // default-argument constructor.
        return localConstructor.newInstance(regions, mask, null)
    }

    override fun toJson(writer: JsonWriter, value: ScheduleRegionInfo?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("regions")
        regionsAdapter.toJson(writer, value.regions)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(ScheduleRegionInfo)"
}
