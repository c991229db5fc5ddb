package api

import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Every call here is a GET, so account, phone and pin code travel in the URL rather than in a
 * body. Each call returns the raw ResponseBody for the caller to interpret.
 */
interface SmsEmailApi {

    /**
     * Request a pin code for an account.
     *
     * @param account can be phone or email.
     * @param language language of the message.
     * @param lambotPinCode value of the lambot_pin_code query parameter.
     *
     * @return [ResponseBody].
     */
    @GET("/api/email")
    fun sendEmailPin(@Query("account") account: String,
                     @Query("func") function: String,
                     @Query("lang") language: String,
                     @Query("lambot_pin_code") lambotPinCode: Boolean): Single<ResponseBody>

    /**
     * Send sms message to phone.
     *
     * @param phone.
     */
    @GET("/api/sms/{phone}")
    fun sendSms(@Path("phone") phone: String): Single<ResponseBody>

    /**
     * Check pin which sent to phone or email.
     *
     * @param pinCode received from phone or email.
     */
    @GET("/api/check-pin/{phone}/{code}")
    fun checkPin(@Path("phone") phone: String, @Path("code") pinCode: String): Single<ResponseBody>
}
