/*
 * Wraps a set of cloud REST endpoints in RxJava Singles that pick the right authorised Retrofit
 * and recover once from a 401 answer. Three Retrofit instances are kept. One uses a
 * client-credentials token. A user one and a lambda one share the user access token. Each is
 * rebuilt whenever its token changes, because the auth interceptor captures the token object it
 * was built with. Public calls hand handleRequest2 a lazily run request and a refresh Single; on a
 * 401 it runs the refresh, then the request once more. Tokens live in tokenStore, so login,
 * refreshLogin or a stored refresh token must come before user calls, and the companion's init
 * must run before getInstance or getEuInstance.
 */
package app.cloud

import com.dorrinia.android.common_models.moshi.DeviceInvitationMoshi
import com.dorrinia.android.common_models.moshi.DeviceMoshi
import com.dorrinia.android.common_models.moshi.DeviceTask
import com.dorrinia.android.common_models.moshi.DeviceTaskStatus
import com.dorrinia.android.common_models.moshi.DrawingImageMoshi
import com.dorrinia.android.common_models.moshi.FirmwareMoshi
import com.dorrinia.android.common_models.moshi.InvitationStatus
import com.dorrinia.android.common_models.moshi.MapMoshi
import com.dorrinia.android.common_models.moshi.MessageContentMoshi
import com.dorrinia.android.common_models.moshi.MessageDeleteMoshi
import com.dorrinia.android.common_models.moshi.MessageReadMoshi
import com.dorrinia.android.common_models.moshi.MobileAppVersionMoshi
import com.dorrinia.android.common_models.moshi.NotificationAppInfoMoshi
import com.dorrinia.android.common_models.moshi.OAuthMoshi
import com.dorrinia.android.common_models.moshi.PageMoshi
import com.dorrinia.android.common_models.moshi.ScheduledTaskMoshi
import com.dorrinia.android.common_models.moshi.SupplyStatMoshi
import com.dorrinia.android.common_models.moshi.SweepDetailMoshi
import com.dorrinia.android.common_models.moshi.SweepTotalMoshi
import com.dorrinia.android.common_models.moshi.TaskMoshi
import com.dorrinia.android.common_models.moshi.TrialDeviceConfigMoshi
import com.dorrinia.android.common_models.moshi.TrialDeviceMoshi
import com.dorrinia.android.common_models.moshi.TrialDeviceStatusMoshi
import com.dorrinia.android.common_models.moshi.UserMoshi
import com.dorrinia.android.common_models.moshi.UserPropertiesMoshi
import com.dorrinia.android.common_models.moshi.VoiceMoshi

import api.DeviceApi
import api.InvitationApi
import api.MapApi
import api.AppApi as MobileAppApi
import api.MessageApi
import api.SmsEmailApi
import api.ScheduledTaskApi
import api.SupplyApi
import api.TaskApi
import api.TrialApi
import api.UserApi

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.SingleEmitter

import com.dorrinia.android.cloudservice.exceptions.InvalidAuthInfoException
import com.tesla.android.vacuum.goog.BuildConfig

import io.reactivex.schedulers.Schedulers
import io.reactivex.rxkotlin.subscribeBy

import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.RequestBody
import okhttp3.MediaType
import okhttp3.ResponseBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

import io.reactivex.disposables.CompositeDisposable

import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

import java.lang.ref.WeakReference
import java.util.Locale
import java.util.Objects
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/**
 * The constructor is private, so instances come only from the companion's init. appKey and
 * appSecret are not stored as fields; they go only to the AuthRepository.
 */
class CloudClient private constructor(
        private val cloudBaseUrl: String,
        private val lambdaBaseUrl: String,
        appKey: String,
        appSecret: String
) {
    /**
     * Built by initClientRetrofit from the client-credentials token. It stays null until a
     * client-credentials login has succeeded and building worked.
     */
    private var clientRetrofit: Retrofit? = null
    /**
     * userRetrofit and lambdaRetrofit are set together by initRetrofits from the same access
     * token, pointing at cloudBaseUrl and lambdaBaseUrl respectively.
     */
    private var userRetrofit: Retrofit? = null
    private var lambdaRetrofit: Retrofit? = null
    /**
     * Created during construction with the user agent read at that moment, which is why the
     * companion's init sets the agent before building instances.
     */
    private val oauth2Service: AuthRepository = AuthRepository(cloudBaseUrl, appKey, appSecret,UserAgentHolder.getUserAgent())
    /**
     * Holds the subscriptions of the token calls started inside Single.create bodies. Those calls
     * are not tied to the returned Singles, so disposing a caller's Single does not cancel them,
     * while disposing this set does.
     */
    internal val disposables: CompositeDisposable = CompositeDisposable()

    /**
     * Set by each uploadFile call and read by its network interceptor when a response arrives. The
     * weak reference lets the listener be collected while a download is still running.
     */
    private var progressRef: WeakReference<ProgressCallback?>? = null

    /**
     * Shared state for every Retrofit lookup: the client token, the user access token and the
     * refresh token. getCloudTokens hands out this same object.
     */
    private val tokenStore: OAuthTokens = OAuthTokens()

    // On a 401 answer the request is run again once the refresh single has succeeded.
    private fun <T : Any, K : Any> handleRequest2(request: () -> Single<T>,
                                      refresh: Single<K>): Single<T> {
        // Subscribes to refresh and, only after it succeeds, invokes request() afresh, so the new
        // attempt looks up the Retrofit again and picks up the rebuilt one. Its subscription joins
        // the same calls set as the first attempt. Any error from this second attempt, including
        // another 401, goes straight to the emitter, so a request is tried at most twice.
        val refreshHandler: (SingleEmitter<T>, CompositeDisposable) -> Unit = { emitter, calls ->
            calls.add(
                    refresh.flatMap { request() }.subscribe(
                            { t: T -> emitter.onSuccess(t) },
                            { throwable -> if (!emitter.isDisposed) emitter.onError(throwable) }
                    )
            )
        }
        // Inner subscriptions are tied to the lifetime of this Single and are cancelled when it is
        // disposed.
        return Single.create { emitter ->
            val calls = CompositeDisposable()
            emitter.setDisposable(calls)
            // request() is invoked here, at subscription time, not when the public method was
            // called. The get…Retrofit lookup inside it therefore reads tokenStore as it is at
            // that moment.
            calls.add(
                    request().subscribe(
                            { t: T -> emitter.onSuccess(t) },
                            { throwable ->
                                when {
                                    // Only an HttpException with status 401 starts the refresh;
                                    // for example a 403 or an IOException falls to the next branch
                                    // and is delivered unchanged. If the emitter is already
                                    // disposed, calls is disposed too, and a CompositeDisposable
                                    // disposes anything added to it at once, so the retry is
                                    // cancelled immediately.
                                    throwable is HttpException && throwable.code() == 401 -> refreshHandler(emitter, calls)
                                    // Errors after disposal are dropped, because Single.create
                                    // would otherwise route them to the global RxJava error
                                    // handler. A null throwable is replaced so the emitter always
                                    // receives an exception.
                                    !emitter.isDisposed -> emitter.onError(throwable ?: NullPointerException())
                                }
                            }
                    )
            )
        }
    }

    /**
     * The lock only guards reading the token and choosing a branch; the Single it returns does its
     * work later, outside the lock.
     */
    @Synchronized
    private fun getClientRetrofit(): Single<Retrofit> {
        val token: OAuthMoshi? = tokenStore.clientToken
        // Three outcomes. A live client token with a built Retrofit is reused directly. A live
        // token whose Retrofit is still null, for example after building failed, gives
        // InvalidAuthInfoException. A missing or expired token runs clientTokenSingle, whose
        // success has just set clientRetrofit, so the map's !! reads the fresh instance.
        return if (token?.isExpired == false && clientRetrofit != null) Single.just(clientRetrofit!!) else
            if (token?.isExpired == false) Single.error(InvalidAuthInfoException())
            else clientTokenSingle().map { clientRetrofit!! }
    }

    @Synchronized
    private fun getLambdaRetrofit(): Single<Retrofit> {
        val token: OAuthMoshi? = tokenStore.accessToken
        val refreshToken: String? = tokenStore.refreshTokenValue
        // A live access token with a built lambdaRetrofit is reused. A missing or expired token
        // with a stored refresh token runs refreshLogin, which rebuilds both user and lambda
        // Retrofits. Any other case fails with InvalidAuthInfoException: no refresh token, or a
        // live token whose Retrofit is still null.
        return if (token?.isExpired == false && lambdaRetrofit != null) Single.just(lambdaRetrofit!!)
        else if (refreshToken != null && (token == null || token.isExpired)) refreshLogin(refreshToken).map { if (!initRetrofits(it)) throw NullPointerException("Unable to create retrofit") else lambdaRetrofit!! }
        else Single.error(InvalidAuthInfoException())
    }

    @Synchronized
    private fun getUserRetrofit(): Single<Retrofit> {
        val token: OAuthMoshi? = tokenStore.accessToken
        val refreshToken: String? = tokenStore.refreshTokenValue
        // Same decision rules as getLambdaRetrofit, returning the user Retrofit instead. Because
        // both share one access token, a refresh through either lookup rebuilds both.
        return if (token?.isExpired == false && userRetrofit != null) Single.just(userRetrofit!!)
        else if (refreshToken != null && (token == null || token.isExpired)) refreshLogin(refreshToken).map { if (!initRetrofits(it)) throw NullPointerException("Unable to create retrofit") else userRetrofit!! }
        else Single.error(InvalidAuthInfoException())
    }

    /**
     * Runs on every request sent through a Retrofit from buildRetrofit, using the token captured
     * when that Retrofit was built. The Authorization value is the token type, a space, then the
     * access token; for example type Bearer and token abc give "Bearer abc".
     */
    private fun authInterceptor(oauthMoshi: OAuthMoshi, chain: Interceptor.Chain): Response {
        var userAgent = UserAgentHolder.getUserAgent()
        if (userAgent == null) {
            // Used when init has not set a user agent. If the request also has no User-Agent
            // header, the !! throws a NullPointerException inside the interceptor and the call
            // fails.
            userAgent = chain.request().header("User-Agent")!!
        }
        // header() replaces any existing User-Agent, while addHeader() appends Authorization.
        // FORCE_NETWORK makes OkHttp ignore cached responses for this request.
        return chain.proceed(chain.request().newBuilder()
                .addHeader("Authorization", "${oauthMoshi.tokenType} ${oauthMoshi.accessToken}")
            .header("User-Agent", userAgent)
            .cacheControl(CacheControl.FORCE_NETWORK)
                .build())
    }

    /**
     * Stores the access token before building, so tokenStore holds it even when this returns
     * false. The stored refresh token is overwritten only when the new response carries one. If
     * the lambda build throws after the user build worked, userRetrofit already holds the new
     * instance. Callers turn false into an error.
     */
    @Synchronized
    private fun initRetrofits(moshi: OAuthMoshi): Boolean {
        tokenStore.accessToken = moshi
        moshi.refreshToken?.let { tokenStore.refreshTokenValue = it }
        var flag = true
        try {
            userRetrofit = buildRetrofit(cloudBaseUrl,moshi)
            lambdaRetrofit = buildRetrofit(lambdaBaseUrl,moshi)
        } catch (ex: Exception) {
            flag = false
        }
        return flag
    }

    /**
     * Each call builds a new OkHttpClient whose interceptor captures moshi, so a Retrofit always
     * sends the token it was built with, and a new token needs a new Retrofit. Any TlsConfig
     * failure becomes a bare IllegalStateException, which initRetrofits and initClientRetrofit
     * catch and report as false.
     */
    private fun buildRetrofit(baseUrl: String, moshi: OAuthMoshi): Retrofit {
        val socketFactory: SSLSocketFactory
        val trustManager: X509TrustManager
        val httpClient: OkHttpClient
        try {
            val tlsConfig = TlsConfig()
            socketFactory = tlsConfig.socketFactory()
            trustManager = tlsConfig.trustManager()
        } catch (ex: Exception) {
            throw IllegalStateException()
        }
        val builder = OkHttpClient.Builder()
                .addInterceptor { chain -> authInterceptor(moshi, chain) }
        // Connect, read and write timeouts are each 60 seconds, and cache(null) gives the client
        // no HTTP cache.
        builder.connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .cache(null)
        HttpLogging.addLoggingInterceptor(builder)
        // Only the staging build type keeps OkHttp's default TLS setup; every other build type
        // uses the socket factory and trust manager from TlsConfig. TlsConfig is still created on
        // staging, so a failure there throws as well.
        if (BuildConfig.BUILD_TYPE != "staging") {
            builder.sslSocketFactory(socketFactory, trustManager)
        }
        httpClient = builder.build()
        // The Moshi converter and the RxJava2 call adapter let the API interfaces return Singles
        // of the Moshi models.
        return Retrofit.Builder()
                .client(httpClient)
                .baseUrl(baseUrl)
                .addConverterFactory(MoshiConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
    }

    /**
     * Each subscription runs a fresh client-credentials login. On success, initClientRetrofit
     * stores the token and rebuilds clientRetrofit before the token is emitted, and
     * getClientRetrofit's map relies on that order. The inner subscription goes into the
     * class-wide disposables, so disposing the returned Single does not cancel the login.
     */
    @Synchronized
    private fun clientTokenSingle(): Single<OAuthMoshi> {
        return Single.create { emitter ->
            disposables.add(
                    oauth2Service.clientCredentialsLogin().subscribe(
                            { moshi ->
                                when(initClientRetrofit(moshi)){
                                    true -> emitter.onSuccess(moshi)
                                    else -> emitter.onError(InvalidAuthInfoException())
                                }
                            },
                            { throwable -> emitter.onError(throwable ?: UnknownError()) }
                    )
            )
        }
    }

    /**
     * The refresh token is read when this method is called, not on subscription. Used as
     * handleRequest2's refresh argument, it is built when each public method is called, so a
     * refresh token stored after that point is not seen. With no refresh token it fails at once. A
     * failed Retrofit build is reported as InvalidAuthInfoException.
     */
    @Synchronized
    private fun authorizedSingle(): Single<OAuthMoshi> {
        val refreshToken = tokenStore.refreshTokenValue
        if (refreshToken == null) {
            return Single.error(InvalidAuthInfoException())
        }
        return Single.create { emitter ->
            disposables.add(
                    oauth2Service.refreshToken(refreshToken).subscribe(
                            { moshi ->
                                when(initRetrofits(moshi)){
                                    true -> emitter.onSuccess(moshi)
                                    else -> emitter.onError(InvalidAuthInfoException())
                                }
                            },
                            { throwable -> emitter.onError(throwable ?: UnknownError()) }
                    )
            )
        }
    }

    /**
     * Follows the same pattern as initRetrofits, for the client-credentials token. The token is
     * stored first, and if building throws, clientRetrofit keeps whatever instance it held before.
     */
    @Synchronized
    private fun initClientRetrofit(moshi: OAuthMoshi): Boolean {
        tokenStore.clientToken = moshi
        var flag = true
        try {
            clientRetrofit = buildRetrofit(cloudBaseUrl,moshi)
        } catch (ex: Exception) {
            flag = false
        }
        return flag
    }

    /**
     * Restores a session from a saved refresh token. The token is stored before the network call,
     * so later automatic refreshes through authorizedSingle use it even if this call fails. The
     * call subscribes on the io scheduler. Each token it delivers rebuilds the user and lambda
     * Retrofits; a failed build becomes a NullPointerException with a message.
     */
    fun refreshLogin(token: String): Single<OAuthMoshi> {
        tokenStore.refreshTokenValue = token
        return Single.create { emitter ->
            disposables.add(oauth2Service
                .refreshToken(token)
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                    onError = { throwable ->
                        emitter.onError(throwable)
                    },
                    onNext = { moshi ->
                        when (initRetrofits(moshi)) {
                            true -> emitter.onSuccess(moshi)
                            else -> emitter.onError(
                                NullPointerException(
                                    "unable to create retrofit"
                                )
                            )
                        }
                    }
                )
            )
        }
    }

    /**
     * Password login. The map runs initRetrofits on the returned token, so once this Single
     * succeeds, the user and lambda Retrofits are ready and any refresh token is stored. A build
     * failure is thrown inside map and reaches the subscriber as an error.
     */
    fun login(username: String, password: String): Single<OAuthMoshi> {
        return oauth2Service.login(username, password).map {
            when (initRetrofits(it)) {
                true -> it
                else -> throw NullPointerException("Unable to create retrofit")
            }
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Succeeds at once when no access token is stored. Otherwise it sends the stored access
     * token's value to oauth2Service.logout and succeeds when that completes. tokenStore is left
     * as it is in both cases.
     */
    fun ensureLoggedIn(): Single<Unit> {
        return Single.create<Unit> { emitter ->
            when {
                tokenStore.accessToken == null -> emitter.onSuccess(Unit)
                else -> disposables.add(oauth2Service.logout(tokenStore.accessToken!!.accessToken).subscribeOn(Schedulers.io())
                    .subscribe(
                        { emitter.onSuccess(Unit) },
                        { t: Throwable? ->
                            emitter.onError(
                                t ?: UnknownError()
                            )
                        }))
            }
        }.subscribeOn(Schedulers.io())
    }

    /**
     * Uses its own Retrofit with no auth interceptor, so no Authorization header is sent. It also
     * keeps OkHttp's default timeouts rather than the 60-second ones. A fresh Retrofit and client
     * are built on every call.
     */
    fun uploadFile(url: String, progressListener: ProgressCallback): Single<ResponseBody> {
        // progressRef is one shared field that the interceptor reads when the response arrives.
        // Starting a second upload therefore sends progress of an earlier, still-running one to
        // the newer listener.
        progressRef = WeakReference(progressListener)
        return Retrofit.Builder()
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(MoshiConverterFactory.create())
            .baseUrl(cloudBaseUrl)
            .client(
                OkHttpClient.Builder()
                    .cache(null)
                    .addNetworkInterceptor { chain: Interceptor.Chain ->
                        val response = chain.proceed(chain.request())
                        // Only responses that have a body are wrapped for progress reporting; a
                        // bodiless response passes through unchanged.
                        val body = response.body
                        if (body != null) response.newBuilder()
                            .body(ProgressResponseBody(body, progressRef))
                            .build() else response
                    }
                    .build()
            )
            .build()
            .create(MobileAppApi::class.java)
            .getAppByUrl(url).subscribeOn(Schedulers.io())
    }

    /**
     * User-token endpoints share this shape. The request lambda resolves getUserRetrofit on each
     * attempt, authorizedSingle is the refresh, and the whole chain subscribes on io. Returning
     * retrofit2.Response keeps the status code and headers together with the raw binary body.
     */
    fun getMapResponse(mapId: String): Single<retrofit2.Response<ResponseBody>> {
        return handleRequest2({ getUserRetrofit().flatMap { it.create(MapApi::class.java).getMapBinary(mapId) } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun getMap(mapId: String): Single<MapMoshi> {
        return handleRequest2({ getUserRetrofit().flatMap { it.create(MapApi::class.java).getMap(mapId) } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun getCurrentUser(): Single<UserMoshi> {
        return handleRequest2({getUserRetrofit().flatMap { it.create(UserApi::class.java).getCurrentUser() }}, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun getUserProperties(): Single<UserPropertiesMoshi> {
        // Goes to the lambda base URL, yet uses the same user access token and the same refresh
        // path as the user endpoints.
        return handleRequest2({ getLambdaRetrofit().flatMap { it.create(UserApi::class.java).getUserProperties() } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun updateUser(userId: String, user: UserMoshi): Single<UserMoshi> {
        return handleRequest2({ getUserRetrofit().flatMap { it.create(UserApi::class.java).updateUser(userId, user) } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun changePassword(userId: String, pwd: UserMoshi, key: String? = null): Single<UserMoshi> {
        // Client-credential endpoints pair getClientRetrofit with clientTokenSingle, so they need
        // no logged-in user, and a 401 fetches a new client token before one retry. An omitted key
        // is passed through as null.
        return handleRequest2({ getClientRetrofit().flatMap { it.create(UserApi::class.java).changePasswordByEmail(userId, pwd, key) } }, clientTokenSingle()).subscribeOn(Schedulers.io())
    }

    fun resetPassword(userId: String, pwd: UserMoshi): Single<UserMoshi> {
        return handleRequest2({ getClientRetrofit().flatMap { it.create(UserApi::class.java).resetPassword(userId, pwd) } }, clientTokenSingle()).subscribeOn(Schedulers.io())
    }

    fun sendSmsCode(phone: String): Single<ResponseBody> {
        return handleRequest2({ getClientRetrofit().flatMap { it.create(SmsEmailApi::class.java).sendSms(phone) } }, clientTokenSingle()).subscribeOn(Schedulers.io())
    }

    fun loginByPhone(phone: String, pin: String): Single<ResponseBody> {
        return handleRequest2({ getClientRetrofit().flatMap { it.create(SmsEmailApi::class.java).checkPin(phone, pin) } }, clientTokenSingle()).subscribeOn(Schedulers.io())
    }

    fun sendVerificationCode(account: String, func: String, lang: String): Single<ResponseBody> {
        // sendEmailPin always receives true as its fourth argument from this method.
        return handleRequest2({ getClientRetrofit().flatMap { it.create(SmsEmailApi::class.java).sendEmailPin(account, func, lang, true) } }, clientTokenSingle()).subscribeOn(Schedulers.io())
    }

    fun getUserProfile(userId: String): Single<ResponseBody> {
        return handleRequest2({ getUserRetrofit().flatMap { it.create(UserApi::class.java).deleteUser(userId) } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun addDevice(deviceId: String): Single<DeviceMoshi> {
        return handleRequest2({ getUserRetrofit().flatMap { it.create(DeviceApi::class.java).initDevice(deviceId) } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun getDevice(deviceId: String): Single<DeviceMoshi> = addDevice(deviceId)

    fun getDeviceInfo(deviceId: String): Single<DeviceMoshi> {
        // Passes withUsers = true to getDevice; getDevices below sets the same flag.
        return handleRequest2({getUserRetrofit().flatMap { it.create(DeviceApi::class.java).getDevice(deviceId, withUsers = true) }}, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun updateDevice(deviceId: String, device: DeviceMoshi): Single<DeviceMoshi> {
        return handleRequest2({getUserRetrofit().flatMap { it.create(DeviceApi::class.java).updateDevice(deviceId, device) }}, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun updateDeviceProperties(deviceId: String, properties: DeviceMoshi): Single<DeviceMoshi> {
        return handleRequest2({ getUserRetrofit().flatMap { it.create(DeviceApi::class.java).updateDeviceProperties(deviceId, properties) } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun getDevices(account: String, deviceType: String?, page: Int?, pageSize: Int?): Single<PageMoshi<DeviceMoshi>> {
        // deviceType, page and pageSize are nullable and passed to getDevices unchanged, null
        // included.
        return handleRequest2({
            getUserRetrofit().flatMap {
                it.create(DeviceApi::class.java)
                    .getDevices(account, deviceType, page, pageSize, withUsers = true)
            }
        }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun getDeviceStatus(deviceId: String): Single<DeviceMoshi> {
        return handleRequest2({
            getUserRetrofit().flatMap {
                it.create(DeviceApi::class.java).getDeviceProperties(deviceId)
            }
        }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun getInvitations(status: InvitationStatus?): Single<DeviceInvitationMoshi> {
        // A null status is replaced with InvitationStatus.INVITED before the request is built.
        return handleRequest2({ getUserRetrofit().flatMap { it.create(InvitationApi::class.java).getInvitations(
            status ?: InvitationStatus.INVITED) } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun bindDevice(deviceId: String, userId: String): Single<ResponseBody> {
        return handleRequest2({ getUserRetrofit().flatMap { it.create(InvitationApi::class.java).sendInvitation(deviceId, userId) } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }
    
    fun removeDeviceUser(deviceId: String, userId: String): Single<ResponseBody> {
        return handleRequest2({ getUserRetrofit().flatMap { it.create(DeviceApi::class.java).deleteDeviceUser(deviceId, userId) } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun deleteDeviceTask(deviceId: String, taskId: String): Single<ResponseBody> {
        return handleRequest2({ getUserRetrofit().flatMap { it.create(ScheduledTaskApi::class.java).deleteScheduledTask(deviceId, taskId) } }, authorizedSingle()).subscribeOn(Schedulers.io())    }

    fun createUser(user: UserMoshi, clientId: String? = null, validateOnly: Boolean? = null): Single<UserMoshi> {
        // createUser calls createUserV2, while registerUser below calls createUser. In both,
        // clientId and validateOnly are passed as given, null when omitted.
        return handleRequest2({ getClientRetrofit().flatMap { it.create(UserApi::class.java).createUserV2(user, clientId, validateOnly) } }, clientTokenSingle()).subscribeOn(Schedulers.io())
    }

    fun registerUser(user: UserMoshi, clientId: String? = null, validateOnly: Boolean? = null): Single<UserMoshi> {
        return handleRequest2({ getClientRetrofit().flatMap { it.create(UserApi::class.java).createUser(user, clientId, validateOnly) } }, clientTokenSingle()).subscribeOn(Schedulers.io())
    }

    fun updateScheduledTask(deviceId: String, scheduledTask: ScheduledTaskMoshi): Single<ScheduledTaskMoshi> {
        return handleRequest2({ getUserRetrofit().flatMap { it.create(ScheduledTaskApi::class.java).createScheduledTask(deviceId, scheduledTask) } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun updateTask(deviceId: String, taskId: String, scheduledTask: ScheduledTaskMoshi): Single<ScheduledTaskMoshi> {
        return handleRequest2({ getUserRetrofit().flatMap { it.create(ScheduledTaskApi::class.java).updateScheduledTask(deviceId, taskId, scheduledTask) } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun getScheduledTasks(deviceId: String): Single<List<ScheduledTaskMoshi>> {
        return handleRequest2({ getUserRetrofit().flatMap { it.create(ScheduledTaskApi::class.java).listScheduledTasks(deviceId) } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun getTask(deviceId: String, taskId: String): Single<TaskMoshi> {
        return handleRequest2({ getUserRetrofit().flatMap { it.create(TaskApi::class.java).getTask(deviceId, taskId)} }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun getSweepTotal(deviceId: String): Single<SweepTotalMoshi> {
        return handleRequest2({ getUserRetrofit().flatMap { it.create(TaskApi::class.java).getSweepTotal(deviceId) } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun getSweepDetail(deviceId: String, taskId: String): Single<SweepDetailMoshi> {
        return handleRequest2({ getUserRetrofit().flatMap { it.create(TaskApi::class.java).getSweepDetail(deviceId, taskId) } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun getTrialDeviceStatus(deviceId: String): Single<TrialDeviceStatusMoshi> {
        return handleRequest2({ getUserRetrofit().flatMap { it.create(TrialApi::class.java).getTrialStatus(deviceId) } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun getTrialDeviceConfig(deviceId: String): Single<TrialDeviceConfigMoshi> {
        return handleRequest2({ getUserRetrofit().flatMap { it.create(TrialApi::class.java).getTrialConfig(deviceId) } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun resetTrialDevice(deviceId: String): Single<ResponseBody> {
        return handleRequest2({ getUserRetrofit().flatMap { it.create(TrialApi::class.java).startTrial(deviceId) } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun deleteTrialDevice(deviceId: String): Single<ResponseBody> {
        return handleRequest2({ getUserRetrofit().flatMap { it.create(TrialApi::class.java).unshareTrial(deviceId) } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun deleteBroadcasts(msg: MessageDeleteMoshi): Single<ResponseBody> {
        return handleRequest2({ getUserRetrofit().flatMap { it.create(MessageApi::class.java).deleteBroadcasts(msg) } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun clearMessage(msg: MessageDeleteMoshi): Single<ResponseBody> {
        return handleRequest2({ getUserRetrofit().flatMap { it.create(MessageApi::class.java).deleteMessages(msg) } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun pushAppInfo(userId: String, appInfo: NotificationAppInfoMoshi): Single<ResponseBody> {
        return handleRequest2({ getClientRetrofit().flatMap { it.create(MessageApi::class.java).deleteAppInfo(userId, appInfo) } }, clientTokenSingle()).subscribeOn(Schedulers.io())
    }

    fun updateUserSettings(userId: String, clientId: String? = null, validateOnly: Boolean? = null): Single<ResponseBody> {
        // A null clientId is sent as an empty string rather than null; validateOnly is passed
        // through as is.
        return handleRequest2({ getClientRetrofit().flatMap { it.create(UserApi::class.java).enableUser(userId, clientId ?: "", validateOnly) } }, clientTokenSingle()).subscribeOn(Schedulers.io())
    }

    fun getMobileAppVersion(appname: String): Single<MobileAppVersionMoshi> {
        return handleRequest2({ getClientRetrofit().flatMap { it.create(MobileAppApi::class.java).getLatestMobileApp(appname) } }, clientTokenSingle()).subscribeOn(Schedulers.io())

    }

    fun getVoiceMessages(manufacturerId: Int, modelId: Int): Single<PageMoshi<VoiceMoshi>> {
        // getVoices receives modelId first, then manufacturerId, the reverse of this method's
        // parameter order.
        return handleRequest2({ getUserRetrofit().flatMap { it.create(DeviceApi::class.java).getVoices(modelId, manufacturerId) } }, authorizedSingle()).subscribeOn(Schedulers.io())

    }

    fun markMessageRead(data: MessageReadMoshi): Single<ResponseBody> {
        return handleRequest2({ getUserRetrofit().flatMap { it.create(MessageApi::class.java).markMessagesRead(data) } }, authorizedSingle()).subscribeOn(Schedulers.io())

    }

    fun updateAppInfo(userId: String, appInfo: NotificationAppInfoMoshi): Single<ResponseBody> {
        return handleRequest2({ getClientRetrofit().flatMap { it.create(MessageApi::class.java).updateAppInfo(userId, appInfo) } }, clientTokenSingle()).subscribeOn(Schedulers.io())

    }

    fun setDeviceLevel(deviceId: String, levelToReset: Int): Completable {
        // ignoreElement drops the response body and keeps only completion or error. A 401 still
        // goes through the refresh and retry before the Completable finishes.
        return handleRequest2({ getUserRetrofit().flatMap { it.create(SupplyApi::class.java).resetSupplyCategory(deviceId, levelToReset) } }, authorizedSingle()).subscribeOn(Schedulers.io()).ignoreElement()

    }

    fun getUser(userId: String): Single<UserMoshi> {
        return handleRequest2({ getClientRetrofit().flatMap { it.create(UserApi::class.java).getUser(userId) } }, clientTokenSingle()).subscribeOn(Schedulers.io())
    }

    fun updateInvitation(deviceId: String, status: InvitationStatus): Single<DeviceInvitationMoshi> {
        // The status enum is sent as its rawValue string.
        return handleRequest2({ getUserRetrofit().flatMap { it.create(InvitationApi::class.java).getDeviceInvitations(deviceId, status.rawValue) } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun bindDeviceUser(deviceId: String, userId: String): Single<ResponseBody> {
        return handleRequest2({ getUserRetrofit().flatMap { it.create(InvitationApi::class.java).acceptInvitation(deviceId, userId) } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun updateTrialConfig(deviceId: String, trialConfig: TrialDeviceConfigMoshi): Single<ResponseBody> {
        return handleRequest2({ getUserRetrofit().flatMap { it.create(TrialApi::class.java).shareTrialConfig(deviceId, trialConfig) } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun getUserByAccount(account: String): Single<UserMoshi> {
        return handleRequest2({ getClientRetrofit().flatMap { it.create(UserApi::class.java).findUserByAccount(account) } }, clientTokenSingle()).subscribeOn(Schedulers.io()).subscribeOn(Schedulers.io())
    }

    fun unbindDevice(deviceId: String, userId: String): Single<ResponseBody> {
        return handleRequest2({ getUserRetrofit().flatMap { it.create(InvitationApi::class.java).deleteDeviceInvitation(deviceId, userId) } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun getMessages(page: Long, size: Long, appName: String): Single<PageMoshi<MessageContentMoshi>> {
        // page and size are Long values passed straight to getBroadcasts together with appName.
        return handleRequest2({ getUserRetrofit().flatMap { it.create(MessageApi::class.java).getBroadcasts(page, size, appName) } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun getMessagesByLang(lang: String, page: Long, size: Long): Single<PageMoshi<MessageContentMoshi>> {
        return handleRequest2({ getUserRetrofit().flatMap { it.create(MessageApi::class.java).getMessages(lang, page, size) } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun updateMessageStatus(msgId: Long, read: Boolean): Single<ResponseBody> {
        return handleRequest2({ getUserRetrofit().flatMap { it.create(MessageApi::class.java).updateBroadcastRead(msgId, read) } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun updateMessageReadStatus(msgId: Long, read: Boolean): Single<ResponseBody> {
        return handleRequest2({ getUserRetrofit().flatMap { it.create(MessageApi::class.java).updateMessageRead(msgId, read) } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun readMessage(data: MessageReadMoshi): Single<ResponseBody> {
        return handleRequest2({ getUserRetrofit().flatMap { it.create(MessageApi::class.java).markBroadcastsRead(data) } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun uploadDrawingImage(data: ByteArray): Single<DrawingImageMoshi> {
        // The bytes become an image/jpeg request body. It is created once, outside the request
        // lambda, and the same body object is reused if the call is retried after a 401.
        val rawImage: RequestBody = data.toRequestBody("image/jpeg".toMediaTypeOrNull())
        return handleRequest2({ getUserRetrofit().flatMap { it.create(DeviceApi::class.java).convertImageToPath(rawImage) } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun updateDeviceProperty(deviceId: String, propertyKey: String): Single<DeviceMoshi> {
        return handleRequest2({ getUserRetrofit().flatMap { it.create(DeviceApi::class.java).deleteDeviceProperty(deviceId, propertyKey) } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun getFirmwares(deviceId: String): Single<List<FirmwareMoshi>> {
        return handleRequest2({ getUserRetrofit().flatMap { it.create(DeviceApi::class.java).getDeviceFlashes(deviceId) } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun getSupplyStats(deviceId: String): Single<SupplyStatMoshi> {
        return handleRequest2({ getUserRetrofit().flatMap { it.create(SupplyApi::class.java).getSupplyStats(deviceId) } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun getTrialDevices(): Single<List<TrialDeviceMoshi>> {
        return handleRequest2({ getUserRetrofit().flatMap { it.create(TrialApi::class.java).listTrialDevices() } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    fun getUserIdByAccount(account: String): Single<String> {
        // The user id is taken from the DORRINIA-USER-ID response header, not the body. The map
        // sits inside the request lambda, so a missing header fails with a NullPointerException
        // reading "No user id.". Since that is not an HttpException, it gets no refresh attempt.
        return handleRequest2({ getClientRetrofit().flatMap { it.create(UserApi::class.java).checkUserExists(account) }.map {
            val users = it.headers().get("DORRINIA-USER-ID")
            Objects.requireNonNull(users, "No user id.")
            users!!
        } }, clientTokenSingle()).subscribeOn(Schedulers.io())
    }

    /**
     * By default it asks for the 20 most recent tasks of six sweep types whose status is finished
     * or stopped. Each filter is a comma-joined string of rawValue entries; two statuses with raw
     * values a and b give "a,b".
     */
    fun getTasks(deviceId: String,
                 limit: Int  = 20,
                 task: String = DeviceTask.SWEEP.rawValue + "," +
                         DeviceTask.SWEEP_SPOT.rawValue + "," +
                         DeviceTask.SWEEP_REGION.rawValue + "," +
                         DeviceTask.SWEEP_TRACK.rawValue + "," +
                         DeviceTask.SMART_SWEEP.rawValue + "," +
                         DeviceTask.EDGE_SWEEP.rawValue,
                 status: String = DeviceTaskStatus.FINISHED.rawValue + "," +
                         DeviceTaskStatus.STOPPED.rawValue,
                 reversed: Boolean = true): Single<List<TaskMoshi>> {
        // reversed maps to direction "desc" when true and "asc" when false.
        return handleRequest2({ getUserRetrofit().flatMap { it.create(TaskApi::class.java).getTasks(deviceId, limit, tasks = task, status = status, direction = if (reversed) "desc" else "asc") } }, authorizedSingle()).subscribeOn(Schedulers.io())
    }

    /**
     * Returns the live store itself. Changes made through it affect the next Retrofit lookup of
     * this client, and a missing or expired access token there triggers a refresh.
     */
    fun getCloudTokens(): OAuthTokens {
        return tokenStore
    }

    companion object {

        /**
         * Must run before getInstance or getEuInstance; otherwise the lateinit fields throw
         * UninitializedPropertyAccessException. Calling it again replaces both instances, and
         * tokens held by the old ones are not carried over.
         */
        fun init(name: String, version : String, appKey: String, appSecret: String) {
            // The user agent joins, each under its own label, the app name and version, the
            // Android release, the device brand and model, and the default locale's language and
            // country.
            val userAgent = name + "/" + version +
                " Android/" + android.os.Build.VERSION.RELEASE +
                " Phone/" + android.os.Build.BRAND + "-" + android.os.Build.MODEL + ")" +
                " Lang/" + Locale.getDefault().language +
                " Region/" + Locale.getDefault().country
            // Set before the two constructors run, because each passes getUserAgent() to its
            // AuthRepository at that moment.
            UserAgentHolder.setUserAgent(userAgent)
            // Each instance keeps its own tokens and Retrofits, so logging in on one does not
            // authorize the other. The system property robohome.cloud (a base URL such as
            // "http://127.0.0.1:8080/") replaces all four hosts, e.g. with a local stand-in.
            instance = CloudClient(System.getProperty("robohome.cloud") ?: "https://portal-main.example/", System.getProperty("robohome.cloud") ?: "https://functions-east.example", appKey, appSecret)
            euInstance = CloudClient(System.getProperty("robohome.cloud") ?: "https://portal-west.example/", System.getProperty("robohome.cloud") ?: "https://functions-west.example", appKey, appSecret)
        }

        private lateinit var instance: CloudClient
        private lateinit var euInstance: CloudClient

        fun getInstance(): CloudClient {
            return instance
        }

        fun getEuInstance(): CloudClient {
            return euInstance
        }

    }
    /**
     * A process-wide holder shared by every CloudClient. authInterceptor reads it on each request,
     * so a later setUserAgent affects existing Retrofits. Each AuthRepository keeps only the value
     * it was given at construction.
     */
    private object UserAgentHolder {

        private var userAgent: String? = null

        fun getUserAgent(): String? {
            return userAgent
        }

        fun setUserAgent(value: String?) {
            userAgent = value
        }

    }
}
