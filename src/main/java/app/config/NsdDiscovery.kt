/*
 * Finds devices on the local network over DNS-SD and reports each one whose service name carries a
 * valid UUID. startDiscovery registers this object as the discovery listener and starts a
 * 60-second timer that ends the search. Found services are queued and resolved one at a time by
 * resolveNextService. Each resolved entry is parsed into a BonjourDevice and handed to the weakly
 * held listener. The discovering and resolving flags are shared between the public calls and the
 * NsdManager callbacks.
 */
package app.config

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import app.feedback.AppUtils
import timber.log.Timber
import com.dorrinia.android.robohome.BaseApplication
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class NsdDiscovery private constructor() : NsdManager.DiscoveryListener {
    companion object {
        /**
         * The constructor is private, so every caller shares this one instance and its queue,
         * flags and listener.
         */
        @JvmStatic
        val instance = NsdDiscovery()
    }

    interface DeviceListener {
        fun onDeviceFound(device: BonjourDevice)
    }

    /**
     * Held weakly so discovery does not keep the receiver alive; if the field is null or the
     * referent has been collected, resolved devices are dropped without notice.
     */
    var listener: WeakReference<DeviceListener>? = null

    private val nsdManager = BaseApplication.instance.getSystemService(Context.NSD_SERVICE) as NsdManager
    /**
     * Found services waiting to be resolved; entries are taken from the front, so they are
     * resolved in the order they were found.
     */
    private val services = ArrayList<NsdServiceInfo>()
    private val disposables = CompositeDisposable()

    /**
     * True while a resolveService call is outstanding, so a second resolve cannot start before the
     * current one reports back.
     */
    private var resolving = false
    private var discovering = false

    /**
     * Starts resolving the oldest queued service unless one is already in flight or the queue is
     * empty. Each completion path below clears resolving and calls this again, so the queue drains
     * one entry per callback.
     */
    private fun resolveNextService() {
        if (resolving || services.isEmpty()) {
            return
        }
        resolving = true
        val service = services.removeAt(0)
        nsdManager.resolveService(service, object: NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {
                Timber.d("resolve failed: $errorCode")
                resolving = false
                resolveNextService()
            }

            override fun onServiceResolved(serviceInfo: NsdServiceInfo?) {
                serviceInfo ?: return
                Timber.d("vacuum resolved: ${serviceInfo.serviceName}, ip: ${serviceInfo.host}, port: ${serviceInfo.port}")
                // The service name must split on underscores into exactly five fields, with the
                // fifth holding the UUID; a name with one extra underscore gives six fields and is
                // skipped.
                val fields = serviceInfo.serviceName.split("_")
                if (fields.size != 5) {
                    Timber.d("device name not correct")
                    resolving = false
                    resolveNextService()
                    return
                }

                val uuid = AppUtils.parseUuid(fields[4])
                if (uuid == null) {
                    Timber.d("device uuid is malformed")
                    resolving = false
                    resolveNextService()
                    return
                }
                // The address and port come from the resolved info, not from the discovery result.
                listener?.get()?.onDeviceFound(BonjourDevice(uuid, serviceInfo.host.hostAddress, serviceInfo.port))
                resolving = false
                resolveNextService()
            }
        })
    }

    fun startDiscovery() {
        if (discovering) {
            // already discovering
            return
        }
        discovering = true
        // Disposing earlier work here cancels any timer left from a previous run, so that timer
        // cannot stop the new search early.
        disposables.clear()

        Timber.d("discover")
        // discoverServices is called on the main thread by routing it through a one-value Single
        // observed there.
        val observable = Single.just(0).observeOn(AndroidSchedulers.mainThread())
        val disposable = observable.subscribeBy(onError = {
            stopDiscovery()
        }, onSuccess = {
            nsdManager.discoverServices("_lambot._tcp", NsdManager.PROTOCOL_DNS_SD, this)
        })
        disposables.add(disposable)

        // The search ends itself after 60 seconds, whether the timer succeeds or errors.
        val disposable2 = Single.timer(60, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribeBy(onError = {
            stopDiscovery()
        }, onSuccess = {
            stopDiscovery()
        })
        disposables.add(disposable2)
    }

    fun stopDiscovery() {
        if (!discovering) {
            // already stopped
            return
        }
        // stopServiceDiscovery throws IllegalArgumentException when this listener is not
        // registered; that case is ignored, and the flag is reset either way so a later
        // startDiscovery can begin again.
        try {
            nsdManager.stopServiceDiscovery(this)
            Timber.d("stop")
        } catch (e: IllegalArgumentException) {
            // listener was not registered
        } finally {
            discovering = false
        }
    }

    // Implements NsdManager.DiscoveryListener
    override fun onDiscoveryStarted(serviceType: String?) {
        Timber.d("discovery started")
        // Also set here so the flag follows the system's own report.
        discovering = true
    }

    override fun onDiscoveryStopped(serviceType: String?) {
        Timber.d("discovery stopped")
        discovering = false
    }

    override fun onServiceFound(serviceInfo: NsdServiceInfo?) {
        serviceInfo ?: return
        Timber.d("vacuum found: ${serviceInfo.serviceName}, ip: ${serviceInfo.host}, port: ${serviceInfo.port}")
        services.add(serviceInfo)
        resolveNextService()
    }

    /**
     * A failed start clears the flag and asks the system to drop the listener, ignoring the case
     * where it was never registered.
     */
    override fun onStartDiscoveryFailed(serviceType: String?, errorCode: Int) {
        discovering = false
        Timber.d("start failed: $serviceType, $errorCode")
        try {
            nsdManager.stopServiceDiscovery(this)
        } catch (e: IllegalArgumentException) {
            // listener was not registered
        }
    }

    /**
     * A failed stop leaves discovering unchanged and tries the stop once more.
     */
    override fun onStopDiscoveryFailed(serviceType: String?, errorCode: Int) {
        Timber.d("stop failed: $serviceType, $errorCode")
        try {
            nsdManager.stopServiceDiscovery(this)
        } catch (e: IllegalArgumentException) {
            // listener was not registered
        }
    }

    override fun onServiceLost(serviceInfo: NsdServiceInfo) {
    }
}
