/*
 * Holds a device task record whose result field carries Base64-encoded JSON. That result is
 * decoded on demand into a TaskResultMoshi and cached in taskResult.
 */
package com.dorrinia.android.common_models.moshi

import android.util.Base64
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import java.nio.charset.StandardCharsets

@JsonClass(generateAdapter = true)
data class TaskMoshi(
    @Json(name = "task_id") val taskId: String,
    @Json(name = "task") val task: String,
    @Json(name = "status") val status: DeviceTaskStatus,
    @Json(name = "type") val type: String,
    @Json(name = "result") val result: String?,
    @Json(name = "started_time") val startedTime: String,
    @Json(name = "finished_time") val finishedTime: String,
    @Json(name = "created") val created: String,
    @Json(name = "last_updated") val lastUpdated: String,
    // backing field for the "result" json metadata field once it's decoded
    @Transient
    var taskResult: TaskResultMoshi? = null
) {
    /**
     * Returns taskResult if it is already set. Otherwise it decodes result as Base64, reads the
     * bytes as UTF-8 and parses them with a new Moshi instance; for example, "e30=" becomes "{}".
     * A null result returns null without caching anything, and a null parse leaves taskResult
     * null, so the next call decodes again.
     */
    fun decodeTaskResult(): TaskResultMoshi? {
        taskResult?.let { return it }

        val encodedTaskResultString = result ?: return null

        val decodedTaskResultData = Base64.decode(encodedTaskResultString, Base64.DEFAULT)
        val decodedTaskResultString = String(decodedTaskResultData, StandardCharsets.UTF_8)

        val moshi = Moshi.Builder().build()

        taskResult = moshi.adapter(TaskResultMoshi::class.java).fromJson(decodedTaskResultString)
        return taskResult
    }
}
