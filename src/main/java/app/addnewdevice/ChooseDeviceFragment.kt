package app.addnewdevice

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.binding.AddNewDeviceChooseDeviceBinding
import app.device.BleScanner
import app.device.ScanListener
import java.lang.ref.WeakReference

/**
 * ChooseDeviceFragment create fragment and load adapter when user enter choosing device screen.
 */
class ChooseDeviceFragment : Fragment(),
        SwipeRefreshLayout.OnRefreshListener,
        ScanListener,
        View.OnClickListener {

    /**
     * The scanner receives this fragment only through a weak reference.
     */
    private val scanner = BleScanner(WeakReference(this))
    private var adapter: BleDeviceAdapter? = null
    private var recyclerView: RecyclerView? = null
    private var swipeRefresh: SwipeRefreshLayout? = null
    private var listenerRef: WeakReference<ConnectionStateListener>? = null
    private lateinit var viewModel: DeviceBinder
    private lateinit var handler: Handler

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            listenerRef = WeakReference(requireActivity() as ConnectionStateListener)
        } catch (e: ClassCastException) {
            throw ClassCastException("${requireActivity()} must implement IChooseDeviceFragmentListener.")
        }
        // Delayed refresh stops run on the main looper, where touching the SwipeRefreshLayout
        // belongs.
        handler = Handler(requireContext().mainLooper)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(DeviceBinder::class.java)
    }

    /**
     * Creates the Fragment's UI and sets up the RecyclerView.
     */
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val binding = AddNewDeviceChooseDeviceBinding.inflate(inflater, container, false)
        adapter = BleDeviceAdapter(WeakReference(this))
        recyclerView = binding.devicesRecycler
        swipeRefresh = binding.swipeRefreshLayout
        swipeRefresh?.setOnRefreshListener(this)
        binding.helpText.setOnClickListener(this::onBackClicked)

        recyclerView?.apply {
            adapter = this@ChooseDeviceFragment.adapter

            val layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
            addItemDecoration(DividerItemDecoration(requireContext(), layoutManager.getOrientation()))
            this.layoutManager = layoutManager
        }
        return binding.root
    }

    override fun onDestroyView() {
        recyclerView = null
        swipeRefresh = null
        adapter = null
        super.onDestroyView()
    }


    /**
     * Stops the refresh indicator and the scanner.
     */
    override fun onPause() {
        super.onPause()
        // The scan is stopped here, so a later onRefresh is not skipped by the isScanning check.
        swipeRefresh?.isRefreshing = false
        scanner.stopScan()
    }

    override fun onScanFailed() {
        swipeRefresh?.isRefreshing = false
    }

    /**
     * Adds or updates a found device in the RecyclerView.
     */
    override fun onDeviceFound(device: BluetoothDevice) {
        adapter?.addOrUpdateDevice(device)
    }

    /**
     * Starts a refresh shortly after this is called.
     */
    override fun onResume() {
        super.onResume()
        val weakSwipe = WeakReference(swipeRefresh)
        // The weak reference skips the indicator if the view is gone after 300 ms. onRefresh runs
        // only if the fragment is still resumed.
        swipeRefresh?.postDelayed({
            if (isResumed) startRefresh(weakSwipe)
        }, 300)
    }

    /**
     * Called when user clicks on a record; connects the chosen device.
     */
    override fun onClick(view: View?) {
        if (view == null) return
        recyclerView?.let { recycler ->
            val position = recycler.getChildLayoutPosition(view)
            adapter?.getDeviceAt(position)?.let {
                viewModel.connectBluetoothDevice(it)
                // The connection is requested before the host is notified.
                listenerRef?.get()?.onConnectionRestored()
            }
        }
    }

    /**
     * Clears the list and starts a new scan.
     */
    override fun onRefresh() {
        val weakSwipe = WeakReference(swipeRefresh)
        // This is posted before the isScanning check, so pulling to refresh during an active scan
        // still clears its indicator after 2 s.
        handler.postDelayed({ stopRefresh(weakSwipe) }, 2000)
        // A scan operation is already in progress, return.
        if (scanner.isScanning) return

        // Clear records
        adapter?.clearDevices()
        // The list is cleared only when a new scan actually starts.
        scanner.startScan()
    }

    private fun onBackClicked(view: View) {
        listenerRef?.get()?.onScanStopped()
    }

    private fun stopRefresh(weakSwipe: WeakReference<SwipeRefreshLayout?>) {
        weakSwipe.get()?.isRefreshing = false
    }

    private fun startRefresh(weakSwipe: WeakReference<SwipeRefreshLayout?>) {
        weakSwipe.get()?.apply {
            isRefreshing = true
        }
        onRefresh()
    }

}
