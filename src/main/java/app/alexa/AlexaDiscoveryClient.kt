/*
 * Sends Alexa Discovery events to the Alexa events endpoint and exchanges a refresh token for an
 * access token at the Amazon token endpoint. The shared accessToken field links the calls.
 * requestAccessToken is the only code that sets it, and both report methods throw
 * IllegalArgumentException while it is still null, so a successful token request must come first.
 * findRefreshToken supplies a refresh token, taken from the devices held by DeviceSessionManager,
 * that can be passed to requestAccessToken. Each call runs synchronously on the calling thread and
 * hands the raw OkHttp Response back to the caller, who must close it.
 */
package app.alexa

import app.device.DeviceSessionManager
import java.io.IOException
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONException
import org.json.JSONObject

object AlexaDiscoveryClient {

    /**
     * Shared by every call on this singleton. It is written only after a successful token response
     * and is read by both report methods for the payload scope token and for the Authorization
     * header.
     */
    private var accessToken: String? = null

    /**
     * Posts a DeleteReport that lists deviceId as its only endpoint. A new random messageId is
     * generated on each call.
     */
    @Throws(IOException::class)
    fun sendDeleteReport(deviceId: String): Response {
        // Fails before any network work, so no request goes out without a token.
        if (accessToken == null) {
            throw IllegalArgumentException("Required value was null.")
        }
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BASIC
        // A new client is built on each call, so no connection pool or logging setup is shared
        // between requests.
        val httpClient = OkHttpClient.Builder().addInterceptor(logging).build()
        val json = """
            {
                "event": {
                    "header": {
                        "namespace": "Alexa.Discovery",
                        "name": "DeleteReport",
                        "payloadVersion": "3",
                        "messageId": "${UUID.randomUUID()}"
                    },
                    "payload": {
                        "endpoints": [
                            {"endpointId": "$deviceId"}
                        ],
                        "scope": {
                            "type": "BearerToken",
                            "token": "$accessToken"
                        }
                    }
                }
            }
        """.trimIndent()
        val request: Request = Request.Builder()
            .url("https://api.amazonalexa.com/v3/events")
            .header("Authorization", "Bearer $accessToken")
            .post(json.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        // execute() blocks until the server answers, so this must run off Android's main thread.
        return httpClient.newCall(request).execute()
    }

    /**
     * Returns the "alexa_refreash_token" property of the first device in the map's iteration order
     * that has that key. It returns null when no device carries the key or when a matching entry
     * has no device.
     */
    fun findRefreshToken(): String? {
        val sessionManager = DeviceSessionManager.getInstance()
        return sessionManager.devices.values.firstOrNull {
            it.device?.properties
                ?.containsKey("alexa_refreash_token") == true
        }?.device?.properties?.get("alexa_refreash_token")
    }


    /**
     * Performs a refresh_token grant as a form post. Only a 2xx response updates accessToken. On
     * any other status the previous token, possibly null, stays in place.
     */
    @Throws(IOException::class, JSONException::class)
    fun requestAccessToken(token: String): Response {
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BASIC
        val httpClient = OkHttpClient.Builder().addInterceptor(logging).build()
        val request: Request = Request.Builder()
            .url("https://api.amazon.com/auth/o2/token")
            .post(
                "grant_type=refresh_token&client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&refresh_token=${
                    token
                }".toRequestBody(
                    "application/x-www-form-urlencoded; charset=utf-8"
                                                         .toMediaType()
                )
            )
            .build()
        val resp = httpClient.newCall(request).execute()
        if (resp.isSuccessful) {
            // string() consumes the body, so the caller cannot read the returned Response's body
            // again. A missing body throws IllegalArgumentException, and a body that is not JSON
            // throws JSONException.
            val json = JSONObject(resp.body?.string() ?: throw IllegalArgumentException("Required value was null."))
            this.accessToken = json.optString("access_token")
        }
        return resp
    }

    /**
     * Posts an AddOrUpdateReport for one endpoint with the Alexa, PowerController and
     * PowerLevelController interfaces. The power properties are proactively reported and not
     * retrievable.
     */
    @Throws(IOException::class)
    fun sendAddOrUpdateReport(deviceId: String, deviceName: String): Response {
        if (accessToken == null) {
            throw IllegalArgumentException("Required value was null.")
        }
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BASIC
        val httpClient = OkHttpClient.Builder().addInterceptor(logging).build()
        // JSONObject.quote adds the surrounding quotes and escapes deviceName, so a name
        // containing a quote still produces valid JSON. The endpointId and token are placed inside
        // literal quotes instead.
        val json = """
            {
              "event": {
                "header": {
                  "namespace": "Alexa.Discovery",
                  "name": "AddOrUpdateReport",
                  "payloadVersion": "3",
                  "messageId": "${UUID.randomUUID()}"
                },
                "payload": {
                  "endpoints": [
                    {
                      "endpointId": "${deviceId}",
                      "manufacturerName": "Example Manufacturer",
                      "description": "Example Device",
                      "friendlyName": ${JSONObject.quote(deviceName)},
                      "displayCategories": ["OTHER"],
                      "cookie": {},
                      "capabilities": [
                        {
                            "type": "AlexaInterface",
                            "interface": "Alexa",
                            "version": "3"
                        },
                        {
                          "type": "AlexaInterface",
                          "interface": "Alexa.PowerController",
                          "version": "3",
                          "properties": {
                            "supported": [
                              {
                                "name": "powerState"
                              }
                            ],
                            "proactivelyReported": true,
                            "retrievable": false
                          }
                        },
                        {
                          "type": "AlexaInterface",
                          "interface": "Alexa.PowerLevelController",
                          "version": "3",
                          "properties": {
                            "supported": [
                              {
                                "name": "powerLevel"
                              }
                            ],
                            "proactivelyReported": true,
                            "retrievable": false
                          }
                        }
                      ]
                    }
                  ],
                  "scope": {
                    "type": "BearerToken",
                    "token": "$accessToken"
                  }
                }
              }
            }
        """.trimIndent()
        val request: Request = Request.Builder()
            .url("https://api.amazonalexa.com/v3/events")
            .header("Authorization", "Bearer $accessToken")
            .post(json.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        return httpClient.newCall(request).execute()
    }
}
