/*
 * Declares Retrofit endpoints for reading, updating and initialising devices, their properties,
 * users, voice packs and firmware flashes. Each call returns an RxJava Single that emits the
 * decoded Moshi model or fails. Most calls pick a versioned vendor media type through an Accept or
 * Content-Type header, and each path placeholder such as device_id is filled from the matching
 * Path parameter. In getDevices the parameters are nullable: passing null drops that query
 * parameter, while the defaults, such as size 0, are sent as written.
 */
package api

import com.dorrinia.android.common_models.moshi.DeviceMoshi
import com.dorrinia.android.common_models.moshi.DrawingImageMoshi
import com.dorrinia.android.common_models.moshi.FirmwareMoshi
import com.dorrinia.android.common_models.moshi.PageMoshi
import com.dorrinia.android.common_models.moshi.VoiceMoshi

import io.reactivex.Single

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path
import retrofit2.http.PUT
import retrofit2.http.Query

interface DeviceApi {

    /**
     * Uses the same path as updateDeviceProperties but only reads the property set, decoded into
     * the same DeviceMoshi type.
     */
    @GET("/api/devices/{device_id}/properties")
    @Headers("Accept: application/vnd.dorrinia.deviceproperty-v1.0+json")
    fun getDeviceProperties(@Path("device_id") deviceId: String): Single<DeviceMoshi>

    /**
     * 单个设备的详细信息
     */
    @GET("/api/devices/{device_id}")
    @Headers("Accept: application/vnd.dorrinia.device-v1.0+json")
    fun getDevice(
        @Path("device_id") deviceId: String,  //path后面的{}里面的值对应的String=deviceId
        @Query("with_location") withLocation: Boolean = false,
        @Query("with_users") withUsers: Boolean = false,
        @Query("with_owner") withOwner: Boolean = false
    ): Single<DeviceMoshi>

    /**
     * Takes a ready-built RequestBody, so the caller chooses its media type, and no Accept header
     * is sent.
     */
    @PUT("/api/image2path")
    fun convertImageToPath(
        @Body body: RequestBody
    ): Single<DrawingImageMoshi>

    /**
     * The colon suffix is part of the literal path, so device id abc gives /api/devices/abc:init.
     */
    @PUT("/api/devices/{device_id}:init")
    fun initDevice(@Path("device_id") deviceId: String): Single<DeviceMoshi>

    /**
     * 获取支持语音包列表
     */
    @GET("/api/voices")
    @Headers("Accept: application/vnd.dorrinia.voicepage-v1.0+json")
    fun getVoices(
        @Query("model_id") modelId: Int,
        @Query("manufacturer_id") manufacturerId: Int,
        @Query("page") page: Int = 0,
        @Query("size") size: Int = 20,
        @Query("sortby") sortby: String? = "lastupdated",
        @Query("direction") direction: String? = "desc"
    ): Single<PageMoshi<VoiceMoshi>>


    /**
     * 移除给定`device_id`的特定属性
     */
    @DELETE("/api/devices/{device_id}/properties/{key}")
    fun deleteDeviceProperty(
        @Path("device_id") deviceId: String,
        @Path("key") propertyKey: String
    ): Single<DeviceMoshi>

    /**
     * 设备相关的其它信息的接口
     */
    @GET("/api/devices")
    @Headers("Accept: application/vnd.dorrinia.devicelist-v1.0+json")
    fun getDevices(
        @Query("user") id: String,
        @Query("filter") search: String? = null, //允许空（null）
        @Query("page") page: Int? = 0,
        @Query("size") size: Int? = 0,
        @Query("sortby") sort: String? = "created",
        @Query("direction") direction: String? = "asc",
        @Query("with_location") withLocation: Boolean? = false,
        @Query("with_users") withUsers: Boolean? = false,
        @Query("with_owner") withOwner: Boolean? = false
    ): Single<PageMoshi<DeviceMoshi>>


    /**
     * 上载设备信息属性
     */
    @PUT("/api/devices/{device_id}/properties")
    @Headers(
        "Content-Type: application/vnd.dorrinia.deviceproperty-v1.0+json",
        "Accept: application/vnd.dorrinia.deviceproperty-v1.0+json"
    )
    /**
     * The Content-Type header here is applied to the body Retrofit encodes from deviceProperty,
     * and the reply is read back as the same property type.
     */
    fun updateDeviceProperties(
        @Path("device_id") deviceId: String,
        @Body deviceProperty: DeviceMoshi
    ): Single<DeviceMoshi>

    /**
     * 删除设备用户（从设备中移除授权用户）。
     */
    @DELETE("/api/devices/{device_id}/users/{user_id}")
    fun deleteDeviceUser(
        @Path("device_id") deviceId: String,
        @Path("user_id") userId: String
    ): Single<ResponseBody>

    /**
     * Sends a full device update on the same path that getDevice reads, and the three with_* flags
     * of getDevice have no counterpart here.
     */
    @PUT("/api/devices/{device_id}")
    @Headers(
        "Content-Type: application/vnd.dorrinia.device-v1.0+json",
        "Accept: application/vnd.dorrinia.device-v1.0+json"
    )
    fun updateDevice(
        @Path("device_id") deviceId: String,
        @Body device: DeviceMoshi
    ): Single<DeviceMoshi>

    /**
     * Returns a bare list rather than a PageMoshi page, so there are no page or size parameters.
     */
    @GET("/api/devices/{device_id}/flashes")
    fun getDeviceFlashes(
        @Path("device_id") deviceId: String
    ): Single<List<FirmwareMoshi>>
}
