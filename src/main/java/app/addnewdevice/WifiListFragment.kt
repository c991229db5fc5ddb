/*
 * Shows Wi-Fi SSIDs in a pull-to-refresh list and reports the tapped one to the host activity
 * through SelectWifiListener. A refresh runs on every resume and every swipe. It either starts a
 * scan through WifiScanner, whose results come back in onWifiScanResults, or reuses the list given
 * to the constructor. Both paths pass through buildWifiList before reaching the adapter. A
 * separate two-second timer hides the spinner whatever the scan does, and onPause unregisters the
 * scanner and clears the pending timers.
 */
package app.addnewdevice

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.binding.WifiListBinding
import app.device.WifiBand
import app.device.WifiScanListener
import app.device.WifiScanner
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

/**
 * Displays the list of wireless access points, allowing the user to select one.
 * Swiping down reloads the list.
 *
 */
class WifiListFragment() : Fragment(), WifiScanListener, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Empty by default, so with the no-argument constructor every refresh starts a live scan.
     */
    private var wifiList: List<String> = ArrayList()

    /**
     * @param wifiList List of SSIDs to show; when empty, a scan is started instead.
     */
    constructor(wifiList: List<String>) : this() {
        this.wifiList = wifiList
    }

    private var refreshLayout: SwipeRefreshLayout? = null
    private var wifiRecycler: RecyclerView? = null
    private var adapter: WifiAdapter? = null
    private lateinit var viewModel: DeviceBinder
    private var listenerRef: WeakReference<SelectWifiListener>? = null
    private val wifiManager: WifiScanner = WifiScanner(WeakReference(this))
    /**
     * Holds the spinner timers; it is cleared in onPause so that no timer callback reaches a
     * paused fragment.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()

    /**
     * Builds the list of Wi-Fi SSIDs with the active network at index 0,
     * unless it is a 5G network and the device does not support 5G Wi-Fi.
     *
     * @param wifiList A list of Wi-Fi SSIDs.
     * @return A copy of the list, with the active network moved or added to the beginning when usable.
     */
    private fun buildWifiList(wifiList: List<String>): List<String> {
        val newList: MutableList<String> = ArrayList<String>(wifiList)
        val activeSsid = wifiManager.getSsid()
        val activeNetworkIs5g = wifiManager.getBand() == WifiBand.TYPE_5_G
        var shouldAppendActiveNetwork = activeSsid != null
        // The condition reduces to "the device supports 5G or the active network is not 5G". So a
        // 5G active network on a device without 5G support leaves the list unchanged.
        shouldAppendActiveNetwork = shouldAppendActiveNetwork &&
            (viewModel.supports5GWifi() || (!viewModel.supports5GWifi() && !activeNetworkIs5g))
        if (shouldAppendActiveNetwork && activeSsid != null) {
            // Removing it first keeps the active SSID from appearing twice. For input [A, B, C]
            // with B active, the result is [B, A, C]; an active D that is not in the list gives
            // [D, A, B, C].
            if (newList.contains(activeSsid)) {
                newList.remove(activeSsid)
            }
            newList.add(0, activeSsid)
        }
        return newList
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            listenerRef = WeakReference<SelectWifiListener>(requireActivity() as SelectWifiListener)
        } catch (e: ClassCastException) {
            throw ClassCastException(
                requireActivity()
                    .toString() + " must implement ISelectWifiFragmentListener",
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment rather than the activity, so this DeviceBinder is a separate
        // instance from the one the other fragments of the flow get.
        viewModel = ViewModelProvider(this).get(DeviceBinder::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val binding: WifiListBinding = WifiListBinding.inflate(inflater, container, false)
        // This fragment is passed, held weakly, as the adapter's click listener.
        val wifiAdapter = WifiAdapter(WeakReference<View.OnClickListener?>(this))
        adapter = wifiAdapter
        val wifiRecycler: RecyclerView? = binding.wifiRecycler
        wifiRecycler!!.setAdapter(wifiAdapter)
        val layoutManager: LinearLayoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        wifiRecycler.addItemDecoration(
            DividerItemDecoration(
                requireContext(),
                layoutManager.getOrientation(),
            ),
        )
        wifiRecycler.setLayoutManager(layoutManager)
        this.wifiRecycler = wifiRecycler
        val refreshLayout: SwipeRefreshLayout? = binding.refreshLayout
        refreshLayout!!.setOnRefreshListener(this)
        this.refreshLayout = refreshLayout
        return binding.getRoot()
    }

    override fun onResume() {
        super.onResume()
        if (refreshLayout != null) {
            // Shows the spinner at once; the timer started in onRefresh hides it again.
            refreshLayout!!.setRefreshing(true)
        }
        // Called directly because setRefreshing does not invoke the refresh listener.
        onRefresh()
    }

    override fun onPause() {
        super.onPause()
        wifiManager.unregister()
        // clear disposes the pending timers but keeps the container usable, so the next onResume
        // can add new ones.
        disposables.clear()
    }

    override fun onDestroyView() {
        wifiRecycler = null
        refreshLayout = null
        adapter = null
        super.onDestroyView()
    }

    override fun onRefresh() {
        // Emits once after two seconds on the computation scheduler and delivers on the main
        // thread. An error is replaced by the -1 fallback, so onNext still runs and an error still
        // hides the spinner.
        val scans: Observable<Long> = Observable.timer(
            2,
            TimeUnit.SECONDS,
            Schedulers.computation(),
        )
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorResumeNext(Function { throwable ->
                timeoutFallback(
                    throwable,
                )
            })
        disposables.add(
            scans.subscribeBy(
                onNext = {
                    refreshLayout?.setRefreshing(false)
                },
            ),
        )

        // A list supplied to the constructor is shown without scanning; only an empty one triggers
        // startScan.
        if (wifiList.isEmpty()) {
            wifiManager.startScan()
        } else {
            adapter?.setWifiNames(buildWifiList(wifiList))
        }
    }

    override fun onClick(view: View?) {
        val adapter = this.adapter
        if (view == null || adapter == null) {
            return
        }
        val position = wifiRecycler?.getChildAdapterPosition(view)
        // Views that no longer have an adapter position are ignored.
        if (position == RecyclerView.NO_POSITION) {
            return
        }
        // With four rows, a tap on index 3 (itemCount - 1) takes the same branch as a null
        // position, which happens once the recycler reference has been cleared.
        val itemCount = adapter.itemCount
        // The last item selects no SSID.
        val selectedWifi =
            if (position != null && position != itemCount - 1) adapter.getWifiAt(position) else ""

        listenerRef?.get()?.onWifiSelected(selectedWifi)
    }

    /**
     * Returns a fail value in case the refresh timer fails.
     *
     * @param throwable (Unused)
     * @return An observable emitting -1.
     */
    private fun timeoutFallback(throwable: Throwable): Observable<Long> {
        // Emits -1 only so that the subscriber's onNext fires and hides the spinner; the value
        // itself is never read.
        return Observable.just<Long>(-1L)
    }

    override fun onWifiScanResults(wifiList: List<String>) {
        // Scan results get the same active-network ordering as a supplied list.
        adapter?.setWifiNames(buildWifiList(wifiList))
    }
}
