/*
 * Checks the phone's prerequisites when the next button is tapped: first Bluetooth must be on,
 * then location through the GPS or network provider. The first check that fails shows an alert and
 * stops. Only when both checks pass is the host activity, captured weakly in onAttach, told
 * through onBluetoothGpsReady. The button reference is kept only between onCreateView and
 * onDestroyView.
 */
package app.addnewdevice

import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import app.binding.AddNewDeviceOpenBluetoothAndGpsBinding
import app.feedback.AppUtils
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference

/**
 * Displays prereqs for adding a device. (e.g., bluetooth on, gps on)
 *
 */
class BluetoothGpsTipFragment : Fragment(), View.OnClickListener {
    private var button: Button? = null

    /**
     * Declared lateinit because onAttach either assigns it or throws, so onClick reads it without
     * a null check.
     */
    private lateinit var listenerRef: WeakReference<BluetoothGpsListener>

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            listenerRef = WeakReference<BluetoothGpsListener>(requireActivity() as BluetoothGpsListener)
        } catch (e: ClassCastException) {
            throw RuntimeException(
                requireActivity()
                    .toString() + " must implement IOpenBluetoothAndGpsTipFragmentInteraction.",
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val binding: AddNewDeviceOpenBluetoothAndGpsBinding = AddNewDeviceOpenBluetoothAndGpsBinding.inflate(
            inflater,
            container,
            false,
        )

        button = binding.nextButton
        // The fragment itself is the click handler, which is why onClick has to filter for this
        // button.
        button!!.setOnClickListener(this)

        return binding.getRoot()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so that onClick rejects events once the view is destroyed and the fragment holds
        // no reference to the old view.
        button = null
    }

    override fun onClick(view: View?) {
        if (button == null || view != button) {
            return
        }

        val bluetoothManager = requireContext().getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val bluetoothAdapter = bluetoothManager?.adapter
        // A missing Bluetooth service or adapter counts as disabled, so a phone without Bluetooth
        // gets the same alert.
        val bluetoothEnabled = if (bluetoothAdapter != null) bluetoothAdapter.isEnabled() else false

        if (!bluetoothEnabled) {
            AppUtils.showAlertDialog(
                requireContext(),
                R.string.activity_add_new_device_warning_open_bluetooth,
            )
            return
        }
        val locationManager = requireContext()
            .getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        // Either provider is enough; for example, GPS off but network location on passes this
        // check.
        val gpsEnabled = locationManager != null && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))

        if (!gpsEnabled) {
            AppUtils.showAlertDialog(
                requireContext(),
                R.string.activity_add_new_device_warning_open_gps,
            )
            return
        }
        listenerRef.get()?.onBluetoothGpsReady()
    }
}
