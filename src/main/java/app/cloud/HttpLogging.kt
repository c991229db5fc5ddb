/*
 * Adds an OkHttp logging interceptor at the HEADERS level that hides Authorization values, finding
 * the level and creating the interceptor by reflection. Any exception along the way is swallowed,
 * and the client is then built with no logging.
 */
package app.cloud

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

object HttpLogging {
    fun addLoggingInterceptor(builder: OkHttpClient.Builder) {
        try {
            var level: Any? = null
            for (logLevel in HttpLoggingInterceptor.Level::class.java.getEnumConstants()) {
                if (logLevel.toString() == "HEADERS") {
                    level = logLevel
                    break
                }
            }

            val method = HttpLoggingInterceptor::class.java.getMethod("setLevel", HttpLoggingInterceptor.Level::class.java)
            val logging = HttpLoggingInterceptor::class.java.newInstance()
            method.invoke(logging, level)
            logging.redactHeader("Authorization")
            builder.addInterceptor(logging)
        } catch (e: Exception) {
            // No-op
        }
    }
}
