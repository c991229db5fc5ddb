package api

import com.dorrinia.android.common_models.moshi.OAuthMoshi
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Token endpoints. login, clientCredential and refresh all post to the same path and differ only
 * in the grant_type form field and the fields sent with it.
 */
interface OAuthApi {

    /**
     * Sent form-encoded, as the OAuth token endpoint expects. grantType defaults to the password
     * grant, so callers normally pass only the credentials.
     */
    @FormUrlEncoded
    @POST("/oauth/token")
    fun login(@Field("username") username: String,
                       @Field("password") password: String,
                       @Field("grant_type") grantType: String = "password"): Single<OAuthMoshi>

    /**
     * Revokes the given token on the server.
     */
    @FormUrlEncoded
    @POST("/oauth/revoke")
    fun revokeToken(@Field("token") token: String): Single<ResponseBody>

    /**
     * Get token for client.
     *
     * @return [OAuthMoshi], as for [login].
     */
    @FormUrlEncoded
    @POST("/oauth/token")
    fun clientCredential(@Field("grant_type") grantType: String = "client_credentials"): Single<OAuthMoshi>

    /**
     * Refreshes the access token.
     *
     * @param refreshToken refresh token granted with a previous token response.
     *
     * @return [OAuthMoshi], as for [login].
     */
    @FormUrlEncoded
    @POST("/oauth/token")
    fun refresh(@Field("refresh_token") refreshToken: String, @Field("grant_type") grantType: String = "refresh_token"): Single<OAuthMoshi>
}
