/*
 * Declares Retrofit calls for user messages, broadcasts and notification app info. Messages and
 * broadcasts come in parallel pairs that list, delete and mark as read, and their bodies and
 * replies are tagged with versioned vendor media types. The write calls return the ResponseBody
 * without decoding it.
 */
package api

import com.dorrinia.android.common_models.moshi.MessageContentMoshi
import com.dorrinia.android.common_models.moshi.MessageDeleteMoshi
import com.dorrinia.android.common_models.moshi.MessageReadMoshi
import com.dorrinia.android.common_models.moshi.NotificationAppInfoMoshi
import com.dorrinia.android.common_models.moshi.PageMoshi

import io.reactivex.Single

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Headers
import retrofit2.http.Path
import retrofit2.http.PUT
import retrofit2.http.Query

interface MessageApi {

    //删除app相关信息
    @HTTP(method = "DELETE", path = "/api/notifications/users/{user_id}", hasBody = true)
    @Headers("Content-Type: application/vnd.dorrinia.appinfo-v1.0+json")
    fun deleteAppInfo(
        @Path("user_id") userId: String,
        @Body data: NotificationAppInfoMoshi
    ): Single<ResponseBody>

    /**
     * Shares its path and body type with deleteAppInfo, and only the HTTP method differs.
     */
    @PUT("/api/notifications/users/{user_id}")
    @Headers("Content-Type: application/vnd.dorrinia.appinfo-v1.0+json")
    fun updateAppInfo(
        @Path("user_id") userId: String,
        @Body data: NotificationAppInfoMoshi
    ): Single<ResponseBody>

    @Headers(
        "Content-Type: application/vnd.dorrinia.broadcastidlist-v1.0+json"
    )
    /**
     * The generic HTTP annotation with hasBody is used because Retrofit's DELETE annotation does
     * not allow a request body, and the id list travels in the body.
     */
    @HTTP(method = "DELETE", path = "/api/messages/broadcasts", hasBody = true)
    fun deleteBroadcasts(@Body data: MessageDeleteMoshi) : Single<ResponseBody>

    @Headers(
        "Content-Type: application/vnd.dorrinia.messageidlist-v1.0+json"
    )
    @HTTP(method = "DELETE", path = "/api/messages", hasBody = true)
    fun deleteMessages(@Body data: MessageDeleteMoshi) : Single<ResponseBody>

    /**
     * Page and size are Long here, unlike the Int paging in the device calls.
     */
    @GET("/api/messages")
    @Headers("Accept: application/vnd.dorrinia.messagelist-v1.0+json")
    fun getMessages(
        @Query("lang") lang: String, @Query("page") page: Long, @Query("size") size: Long
    ): Single<PageMoshi<MessageContentMoshi>>

    @Headers(
        "Content-Type: application/vnd.dorrinia.readlist-v1.0+json"
    )
    /**
     * Marks several messages at once from a list in the body, while updateMessageRead handles a
     * single id.
     */
    @PUT("/api/messages")
    fun markMessagesRead(@Body data: MessageReadMoshi) : Single<ResponseBody>

    @Headers(
        "Content-Type: application/vnd.dorrinia.readlist-v1.0+json"
    )
    @PUT("/api/messages/broadcasts")
    fun markBroadcastsRead(@Body data: MessageReadMoshi) : Single<ResponseBody>

    @GET("/api/messages/broadcasts")
    @Headers("Accept: application/vnd.dorrinia.broadcastlist-v1.0+json")
    fun getBroadcasts(
        @Query("page") page: Long,
        @Query("size") size: Long,
        @Query("app_name") appName: String
    ): Single<PageMoshi<MessageContentMoshi>>

    /**
     * The read flag goes in the query string, as in /api/messages/7?read=true, and no body is
     * sent.
     */
    @PUT("/api/messages/{msg_id}")
    fun updateMessageRead(@Path("msg_id") msgId: Long,  @Query("read") isRead: Boolean): Single<ResponseBody>

    @PUT("/api/messages/broadcasts/{msg_id}")
    fun updateBroadcastRead(@Path("msg_id") msgId: Long,  @Query("read") isRead: Boolean): Single<ResponseBody>
}
