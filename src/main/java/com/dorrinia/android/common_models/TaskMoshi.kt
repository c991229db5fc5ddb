/*
 * Models one task record from JSON, where result holds Base64-encoded UTF-8 JSON. parseTaskResult
 * decodes it into a TaskResultMoshi on first use and caches it in the transient taskResult, so
 * later calls skip decoding and the cache never reaches JSON.
 */
package com.dorrinia.android.common_models

import android.util.Base64
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import java.nio.charset.StandardCharsets
import kotlin.jvm.Transient

@JsonClass(generateAdapter = true)
data class TaskMoshi(
    @Json(name = "task_id")
    val taskId: String,
    @Json(name = "task")
    val task: String,
    @Json(name = "status")
    val status: DeviceTaskStatus,
    @Json(name = "type")
    val type: String,
    @Json(name = "result")
    val result: String?,
    @Json(name = "started_time")
    val startedTime: String,
    @Json(name = "finished_time")
    val finishedTime: String,
    @Json(name = "created")
    val created: String,
    @Json(name = "last_updated")
    val lastUpdated: String,
    @Transient
    var taskResult: TaskResultMoshi? = null
){

    fun parseTaskResult(): TaskResultMoshi ?{
        if (result == null)
            return null

        // Because result is a val, a cached value can never go stale against it.
        if (taskResult != null)
            return taskResult

        val resultString = String(Base64.decode(result, Base64.DEFAULT), StandardCharsets.UTF_8)
        // If fromJson returns null, nothing is cached and the next call decodes again; bad Base64
        // or JSON throws instead.
        taskResult = Moshi.Builder().build().adapter(TaskResultMoshi::class.java).fromJson(resultString)
        return taskResult
    }

}
