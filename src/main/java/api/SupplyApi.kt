/*
 * Retrofit declarations that read a device's supply statistics and reset one supply category.
 */
package api

import com.dorrinia.android.common_models.moshi.SupplyStatMoshi
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface SupplyApi {
    @Headers("Accept: application/vnd.dorrinia.supplystatlist-v1.0+json")
    @GET("/api/supplies/devices/{device_id}")
    fun getSupplyStats(@Path("device_id") deviceId: String): Single<SupplyStatMoshi>

    /**
     * No request body is sent; the category ID is an Int path segment and the reply stays raw.
     */
    @POST("/api/supplies/devices/{device_id}/categories/{category_id}")
    fun resetSupplyCategory(@Path("device_id") deviceId: String, @Path("category_id") categoryId: Int): Single<ResponseBody>
}
