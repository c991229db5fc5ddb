/*
 * Reads and writes ScheduleSmartSweepInfo as a JSON object with one key, smart_sweep, and hands
 * its value to Moshi's adapter for SmartSweepInfo. On reading, it records whether the key appeared
 * and builds the object through the reflected default-argument constructor.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ScheduleSmartSweepInfoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ScheduleSmartSweepInfo>() {

    private val options: JsonReader.Options = JsonReader.Options.of("smart_sweep")

    private val smartSweepAdapter: JsonAdapter<SmartSweepInfo?> =
        moshi.adapter(SmartSweepInfo::class.java, emptySet(), "smartSweep")

    @Volatile
    private var constructorRef: Constructor<ScheduleSmartSweepInfo>? = null

    override fun fromJson(reader: JsonReader): ScheduleSmartSweepInfo {
        var smartSweep: SmartSweepInfo? = null
        // Every bit starts set, meaning use the constructor default for each parameter.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    smartSweep = smartSweepAdapter.fromJson(reader)
                    // Clearing bit 0 makes the constructor use the parsed value; with the key
                    // present, mask0 becomes -2, and without it, the field keeps its default null.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }

                -1 -> {
                    // Unknown keys are skipped with their values.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The constructor is looked up once and cached; a concurrent race only repeats the lookup.
        val localConstructor = constructorRef ?: ScheduleSmartSweepInfo::class.java.getDeclaredConstructor(
            SmartSweepInfo::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { constructorRef = it }
        return localConstructor.newInstance(smartSweep, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value: ScheduleSmartSweepInfo?) {
        if (value == null) {
            // A null value is rejected here rather than written as JSON null.
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("smart_sweep")
        smartSweepAdapter.toJson(writer, value.smartSweep)
        writer.endObject()
    }

    override fun toString(): String =
        buildString(44) {
            append("GeneratedJsonAdapter(").append("ScheduleSmartSweepInfo").append(')')
        }
}
