/*
 * Converts ScheduledTaskMoshi to and from a JSON object with nine snake_case keys, and hands each
 * value to a Moshi adapter for its string, boolean or int type. fromJson gathers the fields into
 * locals and clears bits in mask0 for the four keys whose constructor parameters have defaults.
 * When all four keys are present it calls the constructor directly. Otherwise it calls the cached
 * synthetic defaults constructor and passes the mask. toJson writes every key in a fixed order.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ScheduledTaskMoshiJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ScheduledTaskMoshi>() {
    /**
     * selectName returns the index in this list, so 0 is "scheduled_task_id" and 8 is "info",
     * matching the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "scheduled_task_id", "task", "start_date", "enabled", "repeat", "max_duration_in_minutes",
        "last_updated", "version", "info"
    )

    /**
     * Shared by taskId, lastUpdated and info, whose results are stored without a null check, so a
     * JSON null is kept.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "taskId")

    /**
     * Also serves startDate, and both of its results must be non-null.
     */
    private val taskAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "task")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet(), "enabled")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "repeat")

    @Volatile
    private var constructorRef: Constructor<ScheduledTaskMoshi>? = null

    override fun fromJson(reader: JsonReader): ScheduledTaskMoshi {
        // Starts at 0 because the primitive int parameter needs some value; if the key is absent,
        // bit 7 of mask0 stays set and the constructor's default replaces this 0.
        var version = 0

        reader.beginObject()
        // All 32 bits start set, and each cleared bit marks a defaulted parameter that the JSON
        // supplied: bit 0 taskId, 6 lastUpdated, 7 version, 8 info.
        var mask0 = -1
        var taskId: String? = null
        var task: String? = null
        var startDate: String? = null
        var maxDurationInMinutes: Int? = null
        var lastUpdated: String? = null
        var info: String? = null
        var enabled: Boolean? = null
        var repeat: Int? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Both the name and the value of an unknown key are consumed, so the reader
                    // stays aligned on the next property.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    taskId = stringAdapter.fromJson(reader)
                    // The bit clears even when the value is JSON null, so an explicit null
                    // overrides the default; a repeated key just overwrites the earlier value.
                    mask0 = mask0 and 1.inv()
                }
                // A JSON null for a required key fails here with unexpectedNull, while an absent
                // key fails only after the loop with missingProperty.
                1 -> task = taskAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "task", "task",
                    reader
                )
                2 -> startDate = taskAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "startDate",
                    "start_date", reader
                )
                3 -> enabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "enabled", "enabled",
                    reader
                )
                4 -> repeat = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "repeat", "repeat",
                    reader
                )
                5 -> maxDurationInMinutes = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "maxDurationMinutes", "max_duration_in_minutes", reader
                )
                6 -> {
                    lastUpdated = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x40.inv()
                }
                7 -> {
                    version = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "version", "version", reader
                    )
                    mask0 = mask0 and 0x80.inv()
                }
                8 -> {
                    info = stringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x100.inv()
                }
            }
        }
        reader.endObject()
        // Example: the required keys plus version give mask0 0xffffff7f, not 0xfffffe3e, so the
        // reflective path runs, and set bits 0, 6 and 8 make the constructor use the defaults for
        // taskId, lastUpdated and info.
        if (mask0 == 0xfffffe3e.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly.
            return ScheduledTaskMoshi(
                taskId = taskId,
                task = task ?: throw Util.missingProperty("task", "task", reader),
                startDate = startDate ?: throw Util.missingProperty("startDate", "start_date", reader),
                enabled = enabled ?: throw Util.missingProperty("enabled", "enabled", reader),
                repeat = repeat ?: throw Util.missingProperty("repeat", "repeat", reader),
                maxDurationMinutes = maxDurationInMinutes ?: throw Util.missingProperty(
                    "maxDurationMinutes", "max_duration_in_minutes", reader
                ),
                lastUpdated = lastUpdated,
                version = version,
                info = info
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor.
            @Suppress("UNCHECKED_CAST")
            val constructor = this.constructorRef ?: ScheduledTaskMoshi::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                String::class.java,
                Boolean::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                String::class.java,
                Int::class.javaPrimitiveType,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
            // Arguments follow the declared parameter order, then mask0 and a null marker;
            // required fields are checked again here, so a missing one throws before construction.
            return constructor.newInstance(
                taskId,
                task ?: throw Util.missingProperty("task", "task", reader),
                startDate ?: throw Util.missingProperty("startDate", "start_date", reader),
                enabled ?: throw Util.missingProperty("enabled", "enabled", reader),
                repeat ?: throw Util.missingProperty("repeat", "repeat", reader),
                maxDurationInMinutes ?: throw Util.missingProperty(
                    "maxDurationMinutes", "max_duration_in_minutes", reader
                ),
                lastUpdated,
                version,
                info,
                mask0,
                /* DefaultConstructorMarker */ null
            )
        }
    }

    /**
     * Writes all nine keys in options order, so fromJson can read the output back; whether the
     * null-valued nullable fields appear depends on the writer's serializeNulls setting.
     */
    override fun toJson(
        writer: JsonWriter,
        value_: ScheduledTaskMoshi?
    ) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("scheduled_task_id")
        stringAdapter.toJson(writer, value_.taskId)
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
        stringAdapter.toJson(writer, value_.lastUpdated)
        writer.name("version")
        intAdapter.toJson(writer, value_.version)
        writer.name("info")
        stringAdapter.toJson(writer, value_.info)
        writer.endObject()
    }

    /**
     * The capacity of 40 equals the output length: 21 characters of prefix, 18 of class name and 1
     * parenthesis.
     */
    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(")
        append("ScheduledTaskMoshi")
        append(')')
    }
}
