/*
 * Retrofit declarations for a device's task history and sweep results, each returning an RxJava
 * Single with its own versioned Accept media type. getTasks lists tasks, getTask fetches one, and
 * getSweepDetail reads sweep data for the same device and task IDs.
 */
package api

import com.dorrinia.android.common_models.moshi.DeviceTask
import com.dorrinia.android.common_models.moshi.DeviceTaskStatus
import com.dorrinia.android.common_models.moshi.SweepDetailMoshi
import com.dorrinia.android.common_models.moshi.SweepTotalMoshi
import com.dorrinia.android.common_models.moshi.TaskMoshi
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path
import retrofit2.http.Query

interface TaskApi {
    /**
     * Sweep statistics of a device.
     */

    @Headers("Accept: application/vnd.dorrinia.sweeptotal-v1.0+json")
    @GET("/api/sweeps/devices/{device_id}")
    fun getSweepTotal(@Path("device_id") deviceId: String): Single<SweepTotalMoshi>


    /**
     * With defaults the query reads size=20, sortby=lastUpdated, direction=desc, task=the four
     * sweep kinds' rawValues joined by commas, status=FINISHED and STOPPED rawValues,
     * with_result=true; a null sortBy or direction drops that parameter, since Retrofit omits null
     * query values.
     */
    @Headers("Accept: application/vnd.dorrinia.tasklist-v1.0+json")
    @GET("/api/devices/{device_id}/tasks")
    fun getTasks(@Path("device_id") deviceId: String,
                 @Query("size") limit: Int = 20,
                 @Query("sortby") sortBy: String? = "lastUpdated",
                 @Query("direction") direction: String? = "desc",
                 @Query("task") tasks: String = "${DeviceTask.SWEEP.rawValue},${DeviceTask.SWEEP_SPOT.rawValue},${DeviceTask.SWEEP_REGION.rawValue},${DeviceTask.SWEEP_TRACK.rawValue}",
                 @Query("status") status: String = "${DeviceTaskStatus.FINISHED.rawValue},${DeviceTaskStatus.STOPPED.rawValue}",
                 @Query("with_result") withResult: Boolean = true
                ): Single<List<TaskMoshi>>


    /**
     * Reads one task under the device's tasks path.
     */
    @Headers("Accept: application/vnd.dorrinia.task-v1.0+json")
    @GET("/api/devices/{device_id}/tasks/{task_id}")
    fun getTask(@Path("device_id") deviceId: String,
                 @Path("task_id") taskId: String): Single<TaskMoshi>

    /**
     * Takes the same IDs as getTask but under the sweeps path.
     */
    @Headers("Accept: application/vnd.dorrinia.sweepdetail-v1.0+json")
    @GET("/api/sweeps/devices/{device_id}/tasks/{task_id}")
    fun getSweepDetail(@Path("device_id") deviceId: String,
                 @Path("task_id") taskId: String): Single<SweepDetailMoshi>
}
