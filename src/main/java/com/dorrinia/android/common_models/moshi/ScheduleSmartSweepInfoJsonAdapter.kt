/*
 * Converts ScheduleSmartSweepInfo to and from a JSON object whose one recognised key,
 * "smart_sweep", is read and written by the adapter Moshi supplies for SmartSweepInfo. fromJson
 * uses a bit mask: a present key, even with a null value, leads to the plain constructor. An
 * absent key routes through the reflective default-argument constructor, looked up once and cached
 * in constructorRef.
 */
package com.dorrinia.android.common_models.moshi

import java.lang.reflect.Constructor
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ScheduleSmartSweepInfoJsonAdapter(moshi: Moshi) : JsonAdapter<ScheduleSmartSweepInfo>() {

    private val options: JsonReader.Options = JsonReader.Options.of("smart_sweep")

    private val smartSweepAdapter: JsonAdapter<SmartSweepInfo?> =
        moshi.adapter(SmartSweepInfo::class.java, emptySet(), "smartSweep")

    @Volatile
    private var constructorRef: Constructor<ScheduleSmartSweepInfo>? = null

    override fun fromJson(reader: JsonReader): ScheduleSmartSweepInfo {
        reader.beginObject()
        // Bits still set in mask mark properties left to their default value.
        var mask = -1
        var smartSweep: SmartSweepInfo? = null
        while (reader.hasNext()) {
            // Keys other than "smart_sweep" yield -1 and are skipped, and a repeated key replaces
            // the earlier value.
            when (reader.selectName(options)) {
                0 -> {
                    smartSweep = smartSweepAdapter.fromJson(reader)
                    mask = mask and 1.inv()
                }

                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        if (mask == -2) {
            return ScheduleSmartSweepInfo(smartSweep)
        }
        // The parameter types must match the synthetic constructor exactly: the property type, an
        // int mask, and the default-constructor marker.
        val localConstructor: Constructor<ScheduleSmartSweepInfo> = this.constructorRef
            ?: ScheduleSmartSweepInfo::class.java.getDeclaredConstructor(
                SmartSweepInfo::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
        // For {} the mask is still -1, so bit 0 tells the constructor to use the default for
        // smartSweep.
        return localConstructor.newInstance(smartSweep, mask, null)
    }

    override fun toJson(writer: JsonWriter, value: ScheduleSmartSweepInfo?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("smart_sweep")
        smartSweepAdapter.toJson(writer, value.smartSweep)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(ScheduleSmartSweepInfo)"
}
