package api

import com.dorrinia.android.common_models.moshi.UserMoshi
import com.dorrinia.android.common_models.moshi.UserPropertiesMoshi
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * User accounts. getCurrentUser and findUserByAccount hit the same /api/users path, and only the
 * account query parameter tells them apart. checkUserExists uses HEAD, so the answer is in the
 * status code of the Response and there is no body to decode. A null locale or needActivationCode
 * leaves out that header or query parameter. Some paths carry fixed query strings: deleteUser
 * always sends permanent=true, and changePasswordByEmail always sends source=email.
 */
interface UserApi {
    /**
     * Get current logged user.
     *
     * @return [UserMoshi].
     */
    @Headers("Accept: application/vnd.dorrinia.user-v1.0+json")
    @GET("/api/users")
    fun getCurrentUser(): Single<UserMoshi>

    /**
     * get user detail by account
     *
     * @return [UserMoshi].
     */
    @Headers("Accept: application/vnd.dorrinia.user-v1.0+json")
    @GET("/api/users")
    fun findUserByAccount(@Query("account") account: String): Single<UserMoshi>

    /**
     * get [UserMoshi] by ID
     *
     * @return [UserMoshi].
     */
    @Headers("Accept: application/vnd.dorrinia.user-v1.0+json")
    @GET("/api/users/{user_id}")
    fun getUser(@Path("user_id") userId: String): Single<UserMoshi>

    /**
     * Check a user exists or not.
     */
    @HEAD("/api/users")
    fun checkUserExists(@Query("user") account: String): Single<Response<Void>>

    /**
     * Sign up a general user.
     *
     * @param user [UserMoshi]
     * @param locale sent as Accept-Language header.
     * @param needActivationCode sent as the enable query parameter.
     *
     * @return [UserMoshi] block.
     */
    @Headers("Content-Type: application/vnd.dorrinia.user-v1.0+json", "Accept: application/vnd.dorrinia.user-v1.0+json")
    @POST("/api/users")
    fun createUser(@Body user: UserMoshi,
                   @Header("Accept-Language") locale: String?,
                   @Query("enable") needActivationCode: Boolean?): Single<UserMoshi>

    /**
     * Update a user with [UserMoshi].
     *
     * @return [UserMoshi] block.
     */
    @Headers("Content-Type: application/vnd.dorrinia.userpatch-v1.0+json", "Accept: application/vnd.dorrinia.user-v1.0+json")
    @PATCH("/api/users/{user_id}")
    fun updateUser(@Path("user_id") userId: String, @Body user: UserMoshi): Single<UserMoshi>

    /**
     * Reset the password of a user.
     *
     * @param user [UserMoshi] with the new password.
     *
     * @return [UserMoshi].
     */
    @Headers("Content-Type: application/vnd.dorrinia.userpatch-v1.0+json", "Accept: application/vnd.dorrinia.user-v1.0+json")
    @PATCH("/api/users/{user_id}/password")
    fun resetPassword(@Path("user_id") userId: String, @Body user: UserMoshi): Single<UserMoshi>

    /**
     * Change the password of a user, with email as source.
     *
     * @param user [UserMoshi] with the new password.
     * @param locale see [createUser]
     *
     * @return [UserMoshi] block.
     */
    @Headers("Content-Type: application/vnd.dorrinia.userpatch-v1.0+json", "Accept: application/vnd.dorrinia.user-v1.0+json")
    @PATCH("/api/users/{user_id}/password?source=email")
    fun changePasswordByEmail(@Path("user_id") userId: String,
                              @Body user: UserMoshi,
                              @Header("Accept-Language") locale: String?
    ): Single<UserMoshi>

    /**
     * Delete a user permanently.
     */
    @DELETE("/api/users/{user_id}?permanent=true")
    fun deleteUser(@Path("user_id") userId: String): Single<ResponseBody>

    /**
     * Version 2 sign-up uses its own path and the lambot v2.0 media type instead of the dorrinia
     * v1.0 type used by createUser. locale and needActivationCode are sent the same way.
     */
    @Headers("Content-Type: application/vnd.lambot.user-v2.0+json", "Accept: application/vnd.lambot.user-v2.0+json")
    @POST("/api/users/v2")
    fun createUserV2(@Body user: UserMoshi, @Header("Accept-Language") locale: String?,
                   @Query("enable") needActivationCode: Boolean?): Single<UserMoshi>

    /**
     * Activation is a GET with the code in the query. mustActivate is sent as force, and null
     * leaves it out.
     */
    @GET("/api/users/{user_id}:enable")
    fun enableUser(@Path("user_id") userId: String, @Query("code") activationCode: String, @Query("force") mustActivate: Boolean?): Single<ResponseBody>

    /**
     * This call uses a different path prefix from the rest of the interface and sends no media
     * type headers.
     */
    @GET("/prod/user/properties")
    fun getUserProperties(): Single<UserPropertiesMoshi>
}
