/*
 * Builds one Retrofit instance for OAuth calls and returns RxJava streams for client-credential
 * login, user login, token revocation and token refresh. The constructor builds an OkHttp client
 * whose interceptor adds Basic auth from the app key and secret to every request, forces a network
 * fetch and may replace the User-Agent. It also installs the socket factory and trust manager from
 * SslSetup. Login and logout run on the io scheduler and start only when subscribed. Refresh keeps
 * one pending AsyncSubject in shared state, so overlapping callers share a single request until a
 * callback clears that state.
 */
package app.cloud

import app.cloud.TlsConfig as SslSetup
import android.util.Base64
import com.dorrinia.android.common_models.moshi.OAuthMoshi
import api.OAuthApi
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.AsyncSubject
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

class AuthRepository(
    baseUrl: String,
    appKey: String,
    appSecret: String,
    userAgent: String?,
) {
    private val api: Retrofit
    /**
     * Holds the subscription of the latest refresh request.
     */
    private val authClient: CompositeDisposable = CompositeDisposable()
    /**
     * Set only while a refresh is in flight: refreshToken assigns it, and both refresh callbacks
     * reset it to null.
     */
    private var pendingRefresh: AsyncSubject<OAuthMoshi>? = null

    init {
        // Basic auth credentials from the app key and secret
        val auth = "$appKey:$appSecret"
        // NO_WRAP keeps the encoded credentials on one line, as a header value must be.
        val base64 = Base64.encodeToString(auth.toByteArray(), Base64.NO_WRAP)

        var trustManager: X509TrustManager
        val ssl: SSLSocketFactory
        try {
            val sslSetup = SslSetup()
            ssl = sslSetup.socketFactory()
            trustManager = sslSetup.trustManager()
        } catch (e: Exception) {
            throw IllegalStateException()
        }

        // setup client and logger
        val clientBuilder = OkHttpClient.Builder()
            .addInterceptor { chain -> interceptWithBasicAuth(userAgent, base64, chain) }
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .cache(null)
        // Interceptors run in the order they were added, so the logger sees the request after the
        // Authorization header is set, and HttpLogging redacts that header.
        HttpLogging.addLoggingInterceptor(clientBuilder)

        // The custom SSL setup is used for every build type except staging
        if ("release" != "staging") {
            clientBuilder.sslSocketFactory(ssl, trustManager)
        }

        api = Retrofit.Builder()
            .client(clientBuilder.build())
            .baseUrl(baseUrl)
            .addConverterFactory(MoshiConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }

    private fun interceptWithBasicAuth(userAgent: String?, credentials: String, chain: Interceptor.Chain): Response {
        val requestBuilder: Request.Builder = chain.request().newBuilder()
            .addHeader("Authorization", "Basic $credentials")
        // header() replaces any existing User-Agent. When userAgent is null the request's own
        // value is kept, and none is set here if the request has none.
        if (userAgent != null) {
            requestBuilder.header("User-Agent", userAgent)
        }
        // FORCE_NETWORK sends every request to the server, which matches the null cache set on the
        // client.
        val request = requestBuilder.cacheControl(CacheControl.FORCE_NETWORK).build()
        return chain.proceed(request)
    }

    fun clientCredentialsLogin(): Single<OAuthMoshi> {
        // Each call creates a new OAuthApi proxy, and nothing is sent until the returned Single is
        // subscribed.
        val oauthApi = api.create(OAuthApi::class.java)
        return oauthApi.clientCredential()
            .subscribeOn(Schedulers.io())
    }

    fun login(username: String, password: String): Single<OAuthMoshi> {
        val oauthApi = api.create(OAuthApi::class.java)
        return oauthApi.login(username, password)
            .subscribeOn(Schedulers.io())
    }

    fun logout(token: String): Single<ResponseBody> {
        val oauthApi = api.create(OAuthApi::class.java)
        return oauthApi.revokeToken(token)
            .subscribeOn(Schedulers.io())
    }

    /**
     * Calls made while a refresh is pending get the same subject instead of starting another
     * request. The token passed to those later calls is ignored. The subject keeps the answer for
     * a caller that subscribes after it came.
     */
    fun refreshToken(token: String): Observable<OAuthMoshi> {
        var subject = pendingRefresh
        if (subject == null) {
            val refreshSubject = AsyncSubject.create<OAuthMoshi>()
            subject = refreshSubject
            pendingRefresh = refreshSubject

            val oauthApi = api.create(OAuthApi::class.java)
            // clear() disposes any subscription still held from an earlier refresh before the new
            // one is added, so the container never holds more than one.
            authClient.clear()
            authClient.add(
                oauthApi.refresh(token)
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                        { response -> onTokenRefreshed(refreshSubject, response) },
                        { e -> onTokenRefreshFailed(refreshSubject, e) }
                    )
            )
        }

        return subject
    }

    private fun onTokenRefreshed(refreshSubject: AsyncSubject<OAuthMoshi>, response: OAuthMoshi) {
        // The hasComplete guard keeps a second terminal signal off the subject. Resetting
        // pendingRefresh lets the next refreshToken call start a new request.
        if (!refreshSubject.hasComplete()) {
            refreshSubject.onNext(response)
            refreshSubject.onComplete()
        }
        pendingRefresh = null
    }

    private fun onTokenRefreshFailed(refreshSubject: AsyncSubject<OAuthMoshi>, e: Throwable) {
        if (!refreshSubject.hasComplete()) {
            refreshSubject.onError(e)
        }
        pendingRefresh = null
    }
}
