/*
 * Reads and writes SweepDetailMoshi as a JSON object with area_square, duration, task_id and
 * last_updated keys. The order of keys in options fixes the index that selectName returns, so 0 is
 * area and 3 is last_updated. Reordering that list without also changing the when branches would
 * assign values to the wrong fields. Each field is collected into a nullable local during the scan
 * and checked only after endObject, so keys may arrive in any order.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class SweepDetailMoshiJsonAdapter(moshi: Moshi) : JsonAdapter<SweepDetailMoshi>() {

    private val options: JsonReader.Options = JsonReader.Options.of("area_square", "duration", "task_id", "last_updated")
    private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType, emptySet(), "area")
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType, emptySet(), "duration")
    /**
     * This one String adapter serves both taskId and lastUpdated.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "taskId")

    override fun fromJson(reader: JsonReader): SweepDetailMoshi {
        var area: Double? = null
        var duration: Long? = null
        var taskId: String? = null
        var lastUpdated: String? = null
            
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null on any key throws at once, naming both the property and
                // its JSON key. A repeated key overwrites the earlier value.
                0 -> area = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("area", "area_square", reader)
                1 -> duration = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("duration", "duration", reader)
                2 -> taskId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("taskId", "task_id", reader)
                3 -> lastUpdated = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastUpdated", "last_updated", reader)
                -1 -> {
                    // Unrecognised keys are skipped together with their values, which keeps the
                    // reader aligned for the next name.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key absent from the object throws missingProperty here, and the checks run in argument
        // order. For example, an object holding only task_id fails on area first.
        return SweepDetailMoshi(
            area = area ?: throw Util.missingProperty("area", "area_square", reader),
            duration = duration ?: throw Util.missingProperty("duration", "duration", reader),
            taskId = taskId ?: throw Util.missingProperty("taskId", "task_id", reader),
            lastUpdated = lastUpdated ?: throw Util.missingProperty("lastUpdated", "last_updated", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: SweepDetailMoshi?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are always written in this fixed order, whatever order they had when read.
        writer.beginObject()
        writer.name("area_square")
        doubleAdapter.toJson(writer, value.area)
        writer.name("duration")
        longAdapter.toJson(writer, value.duration)
        writer.name("task_id")
        stringAdapter.toJson(writer, value.taskId)
        writer.name("last_updated")
        stringAdapter.toJson(writer, value.lastUpdated)
        writer.endObject()
    }
    
    override fun toString(): String = "GeneratedJsonAdapter(${"SweepDetailMoshi"})"
}
