/*
 * Fetches a map either as a decoded MapMoshi or as its raw binary.
 */
package api

import com.dorrinia.android.common_models.moshi.MapMoshi

import io.reactivex.Single

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path

interface MapApi {

    /**
     * 网络请求接口根据id获取地图
     */
    @GET("/api/maps/{map_id}")
    @Headers("Accept: application/vnd.dorrinia.map-v1.0+json")
    fun getMap(
        @Path("map_id") mapId : String
    ): Single<MapMoshi>

    /**
     * Because the result is wrapped in Response, HTTP error codes arrive as a value instead of a
     * failed Single.
     */
    @GET("/api/maps/{map_id}/binary")
    fun getMapBinary(
        @Path("map_id") mapId : String
    ): Single<Response<ResponseBody>>
}
