/*
 * Keeps one shared manager that connects the legacy and Frankfurt MQTT clients on demand and
 * reports success through one PublishSubject per broker. Callers go through resolveBroker. It
 * returns the broker at once if its client is connected, or the waiting subject if the client is
 * connecting, and otherwise starts connectSession. The clients report back through the
 * ConnectionListener callbacks. onConnected emits on the matching subject. onConnectResult
 * schedules a retry after two seconds and, on auth failure, refreshes the legacy token first. A
 * refresh that fails for lack of a valid refresh token sends an error on the subject and replaces
 * it. disconnectAll cancels pending retries and drops the shared manager before disconnecting both
 * clients.
 */
package app.device

import app.alexa.NetworkStatus
import app.api.ApiError
import app.api.ApiErrorCode
import app.cloud.CloudClient as NetworkService
import app.device.ConnectionMode as MqttRemoteBroker
import app.logging.Logger
import app.mqtt.ConnectionListener
import app.mqtt.MqttClient
import app.mqtt.MqttServiceClient
import retrofit2.HttpException as ApiException
import app.state.UserManager
import com.dorrinia.android.common_models.moshi.OAuthMoshi
import com.dorrinia.android.robohome.BaseApplication
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * Manages the MQTT connections to the legacy and Frankfurt brokers
 * and exposes RxJava streams for connection status per broker.
 */
class MqttBrokerManager : ConnectionListener {

    /**
     * Holds the delayed retry subscriptions; disconnectAll clears them so that no scheduled
     * reconnect fires after the manager is dropped.
     */
    private val disposables = CompositeDisposable()

    // RxJava channels to emit current state or connection result
    var legacyBrokerSubject: PublishSubject<MqttRemoteBroker> = PublishSubject.create()
        /**
         * Both subjects are replaced after an error is sent, because an errored PublishSubject
         * cannot emit again; callers holding the old reference only see the error.
         */
        private set
    var frankfurtBrokerSubject: PublishSubject<MqttRemoteBroker> = PublishSubject.create()
        private set

    // Map of broker clients indexed by broker
    private val sessionsByBroker = mapOf(
        MqttRemoteBroker.LEGACY to MqttServiceClient.providers.legacyClient,
        MqttRemoteBroker.FRANKFURT to MqttServiceClient.providers.frankfurtClient
    )

    /**
     * The single manager instance lives in BrokerHolder, so every caller shares the same subjects
     * and retry subscriptions.
     */
    companion object BrokerRegistry {
        // This flag is only stored and read through the two accessors below; nothing else in this
        // class reads it.
        private var authInProgress: Boolean = false

        /**
         * Ensures the given broker is connected.
         * Returns an observable emitting the broker once connection is established.
         */
        @Synchronized
        fun resolveBroker(broker: MqttRemoteBroker): Observable<MqttRemoteBroker> {
            // Marked @Synchronized so that two callers cannot both create a manager or both start
            // a connection; a client that is already connected short-circuits without touching the
            // manager.
            if (broker == MqttRemoteBroker.LEGACY && MqttServiceClient.providers.legacyClient.isConnected()) {
                return Observable.just(MqttRemoteBroker.LEGACY)
            }
            if (broker == MqttRemoteBroker.FRANKFURT && MqttServiceClient.providers.frankfurtClient.isConnected()) {
                return Observable.just(MqttRemoteBroker.FRANKFURT)
            }

            // Reuses the existing manager; the first call, or the first call after disconnectAll,
            // creates a new one.
            val manager = BrokerHolder.broker ?: MqttBrokerManager()
            BrokerHolder.broker = manager

            // While a connect is already running, the caller waits on the existing subject instead
            // of starting a second connect; the value arrives later from onConnected.
            if (broker == MqttRemoteBroker.LEGACY && MqttServiceClient.providers.legacyClient.isConnecting()) {
                return manager.legacyBrokerSubject
            }
            if (broker == MqttRemoteBroker.FRANKFURT && MqttServiceClient.providers.frankfurtClient.isConnecting()) {
                return manager.frankfurtBrokerSubject
            }

            // Any broker other than FRANKFURT gets the legacy subject, matching how onConnected
            // and the retry code choose subjects.
            manager.connectBroker(broker)
            return if (broker == MqttRemoteBroker.FRANKFURT) {
                manager.frankfurtBrokerSubject
            } else {
                manager.legacyBrokerSubject
            }
        }

        // Clearing the disposables first cancels pending two-second retries, so they cannot
        // reconnect the clients after they are disconnected.
        fun disconnectAll() {
            BrokerHolder.broker?.disposables?.clear()
            BrokerHolder.broker = null
            MqttServiceClient.providers.legacyClient.disconnect()
            MqttServiceClient.providers.frankfurtClient.disconnect()
        }

        fun isAuthInProgress(): Boolean = authInProgress

        fun setAuthInProgress(inProgress: Boolean) {
            authInProgress = inProgress
        }

        private object BrokerHolder {
            var broker: MqttBrokerManager? = null
        }
    }

    /**
     * Fails with IllegalArgumentException when the secondary user has no refresh token;
     * onConnectResult treats that error as an invalid refresh token and stops retrying.
     */
    private fun refreshAccessToken(): Completable {
        return UserManager.secondaryUser.refreshToken?.let { refreshToken ->
            NetworkService.getInstance()
                .refreshLogin(refreshToken)
                .flatMapCompletable { tokenResponse -> toCompletable(tokenResponse) }
        } ?: Completable.error(IllegalArgumentException())
    }

    private fun toCompletable(token: OAuthMoshi): CompletableSource =
        Completable.complete()

    /**
     * This step runs after the two-second auth-failure delay. The Frankfurt client proceeds
     * straight to reconnect, while any other client first refreshes the access token. Both paths
     * end by completing, which the subscriber treats as the signal to reconnect.
     */
    private fun reconnectAfterDelay(session: MqttClient, it: Int): ObservableSource<Int> =
        if (session == sessionsByBroker[MqttRemoteBroker.FRANKFURT]) {
            Observable.just(1)
        } else {
            refreshAccessToken().toObservable()
        }

    /**
     * If the map has no client for the mode, the matching subject gets an error instead of a
     * connection attempt.
     */
    private fun connectBroker(mode: MqttRemoteBroker) {
        val client: MqttServiceClient? = sessionsByBroker[mode]
        if (client == null) {
            if (mode == MqttRemoteBroker.FRANKFURT) {
                frankfurtBrokerSubject.onError(NullPointerException())
            } else {
                legacyBrokerSubject.onError(NullPointerException())
            }
            return
        }
        connectSession(client)
    }

    private fun connectSession(client: MqttServiceClient) {
        // The legacy client logs in as the secondary user with the current cloud access token; the
        // Frankfurt client uses literal credentials and the EU cloud instance's token.
        val username = when (client) {
            MqttServiceClient.providers.legacyClient -> UserManager.secondaryUser.userId
            else -> "<MQTT_USERNAME>"
        }
        val password = when (client) {
            MqttServiceClient.providers.legacyClient -> NetworkService.getInstance().getCloudTokens().accessToken?.accessToken
            else -> "<MQTT_PASSWORD>"
        }
        val authToken = when (client) {
            MqttServiceClient.providers.legacyClient -> NetworkService.getInstance().getCloudTokens().accessToken?.accessToken
            else -> NetworkService.getEuInstance().getCloudTokens().accessToken?.accessToken
        }

        // A missing username, password or token, or being offline, is routed into the auth-failure
        // path, so the attempt is retried after two seconds rather than dropped.
        if (authToken != null && username != null && password != null && NetworkStatus.isOnline()) {
            client.connect(BaseApplication.instance, authToken, username, password, this)
        } else {
            onConnectResult(true, client)
        }
    }

    // Retries the connection after two seconds; on auth failure the legacy broker refreshes the token first
    override fun onConnectResult(authFailure: Boolean, session: MqttClient) {
        // connectSession also calls this with true when credentials or the network are missing.
        if (authFailure) {
            Logger.log("on connection failure: auth fail")
            // Emits one value after two seconds and then switches to reconnectAfterDelay;
            // onComplete is what triggers the reconnect.
            val retryFlow = Observable.just(1)
                .delay(2, TimeUnit.SECONDS)
                .flatMap { reconnectAfterDelay(session, it) }

            val sub = retryFlow.subscribeBy(
                onComplete = {
                    val reconnectClient = when (session) {
                        // Only the two known clients are reconnected; any other session is
                        // ignored.
                        MqttServiceClient.providers.frankfurtClient -> MqttServiceClient.providers.frankfurtClient
                        MqttServiceClient.providers.legacyClient -> MqttServiceClient.providers.legacyClient
                        else -> null
                    }
                    reconnectClient?.let { connectSession(it) }
                },
                onError = {
                    if (it is IllegalArgumentException) {
                        // An IllegalArgumentException means there is no refresh token, so the
                        // waiting caller is failed instead of retrying.
                        val targetSubject = when (session) {
                            MqttServiceClient.providers.frankfurtClient -> frankfurtBrokerSubject
                            else -> legacyBrokerSubject
                        }
                        // The error is sent and the subject replaced only when someone is
                        // subscribed; with no observers nothing is emitted and no retry is
                        // scheduled.
                        if (targetSubject.hasObservers()) {
                            targetSubject.onError(MqttConnectException(ConnectFailure.INVALID_REFRESH_TOKEN))
                            // The errored subject is swapped for a fresh one, so the next
                            // resolveBroker call waits on a usable stream.
                            if (targetSubject === frankfurtBrokerSubject) {
                                frankfurtBrokerSubject = PublishSubject.create()
                            } else {
                                legacyBrokerSubject = PublishSubject.create()
                            }
                        }
                    } else if (it is ApiException) {
                        // Only the invalid-refresh-token code ends the retries; any other HTTP
                        // error code goes round the auth-failure path again after two seconds.
                        val errorCode = ApiError(it)
                        if (errorCode.code == ApiErrorCode.INVALID_REFRESH_TOKEN) {
                            val targetSubject = when (session) {
                                MqttServiceClient.providers.frankfurtClient -> frankfurtBrokerSubject
                                else -> legacyBrokerSubject
                            }
                            if (targetSubject.hasObservers()) {
                                targetSubject.onError(MqttConnectException(ConnectFailure.INVALID_REFRESH_TOKEN))
                                if (targetSubject === frankfurtBrokerSubject) {
                                    frankfurtBrokerSubject = PublishSubject.create()
                                } else {
                                    legacyBrokerSubject = PublishSubject.create()
                                }
                            }
                        } else {
                            onConnectResult(true, session)
                        }
                    } else {
                        // Any other error retries through the non-auth path, which waits two
                        // seconds and reconnects without refreshing the token.
                        onConnectResult(false, session)
                    }
                }
            )
            disposables.add(sub)
        } else {
            // Non-auth failures retry with fresh credentials after two seconds; the error callback
            // also reconnects, so even a failed timer leads to another attempt.
            Logger.log("on connection failure: else")

            val delayFlow = Single.just(1).delay(2, TimeUnit.SECONDS)
            val sub = delayFlow.subscribeBy(
                onSuccess = {
                    val reconnectClient = when (session) {
                        MqttServiceClient.providers.frankfurtClient -> MqttServiceClient.providers.frankfurtClient
                        MqttServiceClient.providers.legacyClient -> MqttServiceClient.providers.legacyClient
                        else -> null
                    }
                    reconnectClient?.let { connectSession(it) }
                },
                onError = {
                    val reconnectClient = when (session) {
                        MqttServiceClient.providers.frankfurtClient -> MqttServiceClient.providers.frankfurtClient
                        MqttServiceClient.providers.legacyClient -> MqttServiceClient.providers.legacyClient
                        else -> null
                    }
                    reconnectClient?.let { connectSession(it) }
                }
            )
            disposables.add(sub)
        }
    }

    /**
     * Any session other than the Frankfurt client is reported as LEGACY. Subjects are never
     * completed, so subscribers keep receiving a value on every later reconnect.
     */
    override fun onConnected(session: MqttClient) {
        if (session == MqttServiceClient.providers.frankfurtClient) {
            frankfurtBrokerSubject.onNext(MqttRemoteBroker.FRANKFURT)
        } else {
            legacyBrokerSubject.onNext(MqttRemoteBroker.LEGACY)
        }
    }
}
