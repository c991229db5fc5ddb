/*
 * Converts between a JSON object with snake_case keys and a TaskMoshi, reading keys in any order
 * and writing all nine in a fixed order. fromJson collects values into local nullables and builds
 * the object only after the object closes, so an absent required key fails after the whole object
 * is read. Every field except result must be present and non-null, while result accepts JSON null
 * or absence. The Moshi instance is used only at construction to obtain the delegate adapters,
 * which both directions then share.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class TaskMoshiJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<TaskMoshi>() {
  /**
   * The position of each name here is the number matched in fromJson's when branches; reordering
   * or inserting a name without renumbering those branches would route values into the wrong
   * fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("task_id", "task", "status",
      "type", "result", "started_time", "finished_time", "created", "last_updated")

  /**
   * One String adapter serves all seven required string fields, in both directions.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "taskId")

  private val statusAdapter: JsonAdapter<DeviceTaskStatus> =
      moshi.adapter(DeviceTaskStatus::class.java, emptySet(), "status")

  /**
   * Same lookup as stringAdapter but typed nullable, so fromJson keeps a null result instead of
   * throwing.
   */
  private val resultAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "result")

  public override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("TaskMoshi").append(')') }

  public override fun fromJson(reader: JsonReader): TaskMoshi {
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
      // A key that appears twice keeps its last value. A present key holding JSON null throws
      // through unexpectedNull, unlike an absent key, which is caught later by missingProperty.
      when (reader.selectName(options)) {
        0 -> taskId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("taskId",
            "task_id", reader)
        1 -> task = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("task", "task",
            reader)
        2 -> status = statusAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
            "status", reader)
        3 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type",
            reader)
        4 -> result = resultAdapter.fromJson(reader)
        5 -> startedTime = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("startedTime",
            "started_time", reader)
        6 -> finishedTime = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("finishedTime", "finished_time", reader)
        7 -> created = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("created",
            "created", reader)
        8 -> lastUpdated = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastUpdated",
            "last_updated", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Consumes both the unknown name and its whole value, including nested objects or
          // arrays, so the loop resumes at the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: an object lacking last_updated arrives here with lastUpdated still null and throws
    // missingProperty naming lastUpdated and last_updated; result needs no check.
    return TaskMoshi(
        taskId = taskId ?: throw Util.missingProperty("taskId", "task_id", reader),
        task = task ?: throw Util.missingProperty("task", "task", reader),
        status = status ?: throw Util.missingProperty("status", "status", reader),
        type = type ?: throw Util.missingProperty("type", "type", reader),
        result = result,
        startedTime = startedTime ?: throw Util.missingProperty("startedTime", "started_time",
            reader),
        finishedTime = finishedTime ?: throw Util.missingProperty("finishedTime", "finished_time",
            reader),
        created = created ?: throw Util.missingProperty("created", "created", reader),
        lastUpdated = lastUpdated ?: throw Util.missingProperty("lastUpdated", "last_updated",
            reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value: TaskMoshi?) {
    if (value == null) {
      // Null input is rejected rather than written as JSON null.
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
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
    resultAdapter.toJson(writer, value.result)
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
