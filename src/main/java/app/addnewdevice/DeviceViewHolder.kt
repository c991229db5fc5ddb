package app.addnewdevice

import android.bluetooth.BluetoothDevice
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.binding.AddNewDeviceItemBinding
import app.config.AppConfig
import java.lang.ref.WeakReference

/**
 * Holds a bluetooth device found and populates the list.
 */
class DeviceViewHolder(viewGroup: ViewGroup) : RecyclerView.ViewHolder(viewGroup) {
    private var boundDevice: BluetoothDevice? = null

    private val iconView: WeakReference<ImageView>
    private val nameView: WeakReference<TextView>

    init {
        val biding = AddNewDeviceItemBinding.bind(viewGroup)
        iconView = WeakReference(biding.deviceIcon)
        nameView = WeakReference(biding.deviceName)
    }

    /**
     * Binds a new device.
     *
     * @param device The bluetooth device found.
     */
    fun bindDevice(device: BluetoothDevice) {
        boundDevice = device

        // Branded builds show a fixed product name, others strip the controller prefix.
        val name: String = if (AppConfig.getInstance().useBrandedDeviceName()) {
            // Replacing the whole name with the literal always yields the fixed name, whatever the
            // device reports.
            device.name.replace(device.name, "Example Cleaner")
        } else {
            // Every occurrence of the prefix is removed, not only a leading one.
            device.name.replace("SlamWare-", "")
        }
        nameView.get()?.text = name
    }
}
