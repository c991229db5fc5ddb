/*
 * The last known online state is held in one subject, which a single default-network callback
 * feeds. startMonitoring must run before observeOnline emits anything. stopMonitoring ends
 * updates, but the subject keeps its last value.
 */
package app.alexa

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.dorrinia.android.robohome.BaseApplication
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Whether the phone has a connected network, asked on demand or watched while monitoring runs.
 */
object NetworkStatus {
    val instance: NetworkStatus
        get() = this

    /**
     * A BehaviorSubject replays its latest value to each new subscriber.
     */
    private val online = BehaviorSubject.create<Boolean>()
    private var callback: ConnectivityManager.NetworkCallback? = null

    private fun connectivity(context: Context): ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Suppress("DEPRECATION")
    fun isOnline(): Boolean =
        connectivity(BaseApplication.getInstance()).activeNetworkInfo?.isConnected == true

    fun onlineSubject(): BehaviorSubject<Boolean> = online

    /**
     * Emits the current state, then each change, once monitoring has started.
     */
    fun observeOnline(): Observable<Boolean> = online.distinctUntilChanged()

    @Synchronized
    fun startMonitoring(context: Context) {
        // A repeated start registers no second callback.
        if (callback != null) return
        // The subject is seeded first, so the state is known before any callback fires.
        online.onNext(isOnline())
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                online.onNext(true)
            }

            override fun onLost(network: Network) {
                // The state is checked again rather than set to false, because another network may
                // still be connected when one is lost.
                online.onNext(isOnline())
            }
        }
        connectivity(context).registerDefaultNetworkCallback(networkCallback)
        callback = networkCallback
    }

    @Synchronized
    fun stopMonitoring(context: Context) {
        callback?.let { connectivity(context).unregisterNetworkCallback(it) }
        callback = null
    }
}
