/*
 * Retrofit declarations for a device's scheduled tasks, each returning an RxJava Single. All four
 * calls share the /api/devices/{device_id}/scheduled-tasks path; update and delete add the task ID
 * as a further path segment. Create and update both send and receive ScheduledTaskMoshi.
 */
package api

import com.dorrinia.android.common_models.moshi.ScheduledTaskMoshi
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface ScheduledTaskApi {
    /**
     * The list uses its own scheduledtasklist media type, not the single-task type used below.
     */
    @Headers("Accept: application/vnd.dorrinia.scheduledtasklist-v1.0+json")
    @GET("/api/devices/{device_id}/scheduled-tasks")
    fun listScheduledTasks(@Path("device_id") deviceId: String): Single<List<ScheduledTaskMoshi>>

    /**
     * Posting goes to the collection path, and the server's copy of the task is the result.
     */
    @Headers("Content-Type: application/vnd.dorrinia.scheduledtask-v1.0+json", "Accept: application/vnd.dorrinia.scheduledtask-v1.0+json")
    @POST("/api/devices/{device_id}/scheduled-tasks")
    fun createScheduledTask(@Path("device_id") deviceId: String, @Body scheduledTask: ScheduledTaskMoshi): Single<ScheduledTaskMoshi>

    /**
     * The task ID sits in the path while the full task travels in the body.
     */
    @Headers("Content-Type: application/vnd.dorrinia.scheduledtask-v1.0+json", "Accept: application/vnd.dorrinia.scheduledtask-v1.0+json")
    @PUT("/api/devices/{device_id}/scheduled-tasks/{task_id}")
    fun updateScheduledTask(@Path("device_id") deviceId: String, @Path("task_id") scheduledTaskId: String, @Body scheduledTask: ScheduledTaskMoshi): Single<ScheduledTaskMoshi>

    /**
     * No media-type headers are set, and the reply is returned as a raw body.
     */
    @DELETE("/api/devices/{device_id}/scheduled-tasks/{task_id}")
    fun deleteScheduledTask(@Path("device_id") deviceId: String, @Path("task_id") scheduledTaskId: String): Single<ResponseBody>
}
