package api

import com.dorrinia.android.common_models.moshi.MobileAppVersionMoshi

import io.reactivex.Single

import okhttp3.ResponseBody

import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface AppApi {

    /** Get mobile app latest version for given device.
     *
     * @param appName Mobile app's app_name.
     * @param platform Default value is "android".
     */
    @GET("/api/apps/latest")
    @Headers("Accept: application/vnd.dorrinia.mobileapp-v1.0+json")
    fun getLatestMobileApp(
        @Query("app_name") appName: String,
        @Query("platform") platform: String = "android"
    ): Single<MobileAppVersionMoshi>

    /**
     * Get mobile app file through the return value of [getLatestMobileApp]
     *
     */
    @Streaming
    @GET
    fun getAppByUrl(@Url url: String): Single<ResponseBody>


}
