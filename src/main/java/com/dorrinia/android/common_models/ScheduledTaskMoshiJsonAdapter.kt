/*
 * Reads and writes ScheduledTaskMoshi as a JSON object through Moshi. fromJson matches each key
 * against options and decodes the value with one of four shared adapters. It records in mask0
 * which defaulted parameters were present, then builds the object through the Kotlin defaults
 * constructor, found by reflection and cached in constructorRef. An absent required key raises
 * missingProperty, and an explicit null for a non-null field raises unexpectedNull. toJson writes
 * all nine keys in a fixed order, whichever keys were present when the object was read.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused")
@OptIn(ExperimentalStdlibApi::class)
public class ScheduledTaskMoshiJsonAdapter(moshi: Moshi) : JsonAdapter<ScheduledTaskMoshi>() {
    /**
     * The position of each key here is the index selectName returns, so the branches in fromJson
     * must keep the same order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("scheduled_task_id", "task",
            "start_date", "enabled", "repeat", "max_duration_in_minutes", "last_updated", "version",
            "info")

    /**
     * Nullable string adapter, shared by scheduled_task_id, last_updated and info, which may hold
     * JSON null.
     */
    private val taskIdAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "taskId")

    /**
     * String adapter shared by task and start_date; the caller turns a null result into
     * unexpectedNull.
     */
    private val taskAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "task")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
            emptySet(), "enabled")

    /**
     * Primitive int adapter shared by repeat, max_duration_in_minutes and version.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "repeat")

    /**
     * Defaults constructor resolved on the first decode; volatile so other threads see it, and a
     * race only repeats the same lookup.
     */
    @Volatile
    private var constructorRef: Constructor<ScheduledTaskMoshi>? = null

    public override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("ScheduledTaskMoshi").append(')') }

    public override fun fromJson(reader: JsonReader): ScheduledTaskMoshi {
        // Placeholder passed when version is absent; its set mask bit makes the constructor use
        // the declared default instead of this 0.
        var version: Int = 0
        reader.beginObject()
        // Each cleared bit marks a parameter read from JSON; set bits use the constructor default.
        var mask0 = -1
        var taskId: String? = null
        var task: String? = null
        var startDate: String? = null
        var enabled: Boolean? = null
        var repeat: Int? = null
        var maxDurationMinutes: Int? = null
        var lastUpdated: String? = null
        var info: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    taskId = taskIdAdapter.fromJson(reader)
                    // Clears bit 0, which belongs to the first constructor parameter. For example,
                    // JSON holding only scheduled_task_id and version leaves mask0 as -1 with bits
                    // 0 and 7 cleared, which is 0xffffff7e.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> task = taskAdapter.fromJson(reader) ?: throw Util.unexpectedNull("task",
                        "task", reader)
                2 -> startDate = taskAdapter.fromJson(reader) ?: throw Util.unexpectedNull("startDate",
                        "start_date", reader)
                3 -> enabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("enabled",
                        "enabled", reader)
                4 -> repeat = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("repeat",
                        "repeat", reader)
                5 -> maxDurationMinutes = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("maxDurationMinutes",
                        "max_duration_in_minutes", reader)
                6 -> {
                    lastUpdated = taskIdAdapter.fromJson(reader)
                    // Bit 6 matches last_updated as the seventh constructor parameter. The bits
                    // for the required parameters at positions 1 to 5 stay set, which has no
                    // effect because those values are always passed.
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    version = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("version",
                            "version", reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    info = taskIdAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
            }
        }
        reader.endObject()
        // The parameter list mirrors the nine properties, followed by the int mask and the
        // DefaultConstructorMarker that pick out the synthetic defaults constructor.
        val localConstructor: Constructor<ScheduledTaskMoshi> = this.constructorRef ?:
                ScheduledTaskMoshi::class.java.getDeclaredConstructor(String::class.java,
                String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java,
                Int::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // Required values are checked only after the whole object has been read, so a missing key
        // is reported once the reader is past the closing brace.
        return localConstructor.newInstance(
                taskId,
                task ?: throw Util.missingProperty("task", "task", reader),
                startDate ?: throw Util.missingProperty("startDate", "start_date",
                        reader),
                enabled ?: throw Util.missingProperty("enabled", "enabled", reader),
                repeat ?: throw Util.missingProperty("repeat", "repeat", reader),
                maxDurationMinutes ?: throw
                        Util.missingProperty("maxDurationMinutes", "max_duration_in_minutes",
                        reader),
                lastUpdated,
                version,
                info,
                mask0,
                /* DefaultConstructorMarker */ null
        )
    }

    /**
     * Every property is written, nullable ones included, using the same adapters as fromJson, so a
     * written object reads back through this adapter.
     */
    public override fun toJson(writer: JsonWriter, value_: ScheduledTaskMoshi?) {
        if (value_ == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("scheduled_task_id")
        taskIdAdapter.toJson(writer, value_.taskId)
        writer.name("task")
        taskAdapter.toJson(writer, value_.task)
        writer.name("start_date")
        taskAdapter.toJson(writer, value_.startDate)
        writer.name("enabled")
        booleanAdapter.toJson(writer, value_.enabled)
        writer.name("repeat")
        intAdapter.toJson(writer, value_.repeat)
        writer.name("max_duration_in_minutes")
        intAdapter.toJson(writer, value_.maxDurationMinutes)
        writer.name("last_updated")
        taskIdAdapter.toJson(writer, value_.lastUpdated)
        writer.name("version")
        intAdapter.toJson(writer, value_.version)
        writer.name("info")
        taskIdAdapter.toJson(writer, value_.info)
        writer.endObject()
    }
}
