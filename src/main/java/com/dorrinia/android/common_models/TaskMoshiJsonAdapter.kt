/*
 * Converts TaskMoshi to and from a JSON object keyed by snake_case names. fromJson reads each key
 * into a local variable, matching keys by their index in options. It builds the object through a
 * reflected constructor that is looked up once and kept in constructorRef. toJson writes the same
 * nine keys in a fixed order. taskResult is never read or written, so every parsed TaskMoshi
 * starts with it null.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class TaskMoshiJsonAdapter(
    moshi: Moshi
) : JsonAdapter<TaskMoshi>() {
    /**
     * The position of each name here is the index selectName returns in fromJson, so adding or
     * reordering a name means moving the matching when branch too.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("task_id",
        "task", "status", "type", "result", "started_time", "finished_time", "created",
        "last_updated")

    /**
     * One String adapter serves all eight required text fields; the last argument only names the
     * field in error messages.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "taskId")

    private val statusAdapter: JsonAdapter<DeviceTaskStatus> =
        moshi.adapter(DeviceTaskStatus::class.java, emptySet(), "status")

    /**
     * Same String type as stringAdapter, but typed nullable so that a JSON null for result is
     * kept, while the required fields reject it.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "result")

    /**
     * Volatile makes a constructor found on one thread visible to others; two threads racing here
     * both look it up, which only repeats work.
     */
    @Volatile
    private var constructorRef: Constructor<TaskMoshi>? = null

    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("TaskMoshi").append(')')
    }

    override fun fromJson(reader: JsonReader): TaskMoshi {
        var taskId: String? = null
        var task: String? = null
        var status: DeviceTaskStatus? = null
        var type: String? = null
        var result: String? = null
        var startedTime: String? = null
        var finishedTime: String? = null
        var created: String? = null
        var lastUpdated: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName gives the matching index in options, or -1 for a key not listed there.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A JSON null for a required field fails at once, naming both the Kotlin
                    // property and the JSON key.
                    taskId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("taskId",
                            "task_id", reader)
                }
                1 -> {
                    task = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("task", "task",
                            reader)
                }
                2 -> {
                    status = statusAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
                            "status", reader)
                }
                3 -> {
                    type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
                            reader)
                }
                4 -> {
                    // Only result accepts null, and if the key is absent it stays null without
                    // error.
                    result = nullableStringAdapter.fromJson(reader)
                }
                5 -> {
                    startedTime = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("startedTime", "started_time", reader)
                }
                6 -> {
                    finishedTime = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("finishedTime", "finished_time", reader)
                }
                7 -> {
                    created = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("created",
                            "created", reader)
                }
                8 -> {
                    lastUpdated = stringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("lastUpdated", "last_updated", reader)
                }
            }
        }
        reader.endObject()
        // Besides the ten properties, this constructor takes an Int mask and a marker, the
        // signature Kotlin gives a constructor that fills default arguments.
        val localConstructor: Constructor<TaskMoshi> = this.constructorRef ?:
                TaskMoshi::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                DeviceTaskStatus::class.java, String::class.java, String::class.java,
                String::class.java, String::class.java, String::class.java, String::class.java,
                TaskResultMoshi::class.java, Integer.TYPE,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        // Missing required keys are detected only here, after the whole object has been read. The
        // mask -1 tells every parameter that has a default, here only taskResult, to use it, so
        // the null passed for taskResult is ignored and the default null applies.
        return localConstructor.newInstance(
            taskId ?: throw Util.missingProperty("taskId", "task_id", reader),
            task ?: throw Util.missingProperty("task", "task", reader),
            status ?: throw Util.missingProperty("status", "status", reader),
            type ?: throw Util.missingProperty("type", "type", reader),
            result,
            startedTime ?: throw Util.missingProperty("startedTime", "started_time", reader),
            finishedTime ?: throw Util.missingProperty("finishedTime", "finished_time", reader),
            created ?: throw Util.missingProperty("created", "created", reader),
            lastUpdated ?: throw Util.missingProperty("lastUpdated", "last_updated", reader),
            null,
            -1,
            null
        )
    }

    /**
     * Unlike fromJson, a null value is refused; wrapping this adapter with nullSafe() lets it
     * write JSON null instead.
     */
    override fun toJson(writer: JsonWriter, value: TaskMoshi?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("task_id")
        stringAdapter.toJson(writer, value.taskId)
        writer.name("task")
        stringAdapter.toJson(writer, value.task)
        writer.name("status")
        statusAdapter.toJson(writer, value.status)
        writer.name("type")
        stringAdapter.toJson(writer, value.type)
        writer.name("result")
        // Written through the nullable adapter, so a null result passes without error.
        nullableStringAdapter.toJson(writer, value.result)
        writer.name("started_time")
        stringAdapter.toJson(writer, value.startedTime)
        writer.name("finished_time")
        stringAdapter.toJson(writer, value.finishedTime)
        writer.name("created")
        stringAdapter.toJson(writer, value.created)
        writer.name("last_updated")
        stringAdapter.toJson(writer, value.lastUpdated)
        writer.endObject()
    }
}
