/*
 * Keeps a list of Bluetooth devices and shows each one as a clickable row in a RecyclerView. Scan
 * results come in through addOrUpdateDevice, and clearDevices empties the list. A row click goes
 * to the weakly held listener, which can map the row back to its device with getDeviceAt.
 */
package app.addnewdevice

import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference

/**
 * BleDeviceAdapter is an adapter to display all nearby BLE devices.
 */
internal class BleDeviceAdapter(
        private val listener: WeakReference<View.OnClickListener?>
) : RecyclerView.Adapter<DeviceViewHolder>() {

    private val devices = ArrayList<BluetoothDevice>()

    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
    ): DeviceViewHolder {
        val item = LayoutInflater.from(parent.context).inflate(
                R.layout.view_add_new_device_recycler_item_ble_device,
                parent, false
        ) as ViewGroup
        item.setOnClickListener { view ->
            onItemClick(view)
        }
        return DeviceViewHolder(item)
    }

    override fun onBindViewHolder(
            holder: DeviceViewHolder, position: Int
    ) {
        holder.bindDevice(devices[position])
    }

    override fun getItemCount(): Int = devices.size

    fun addOrUpdateDevice(device: BluetoothDevice) {
        // Devices are matched by address. A repeat result for a known device replaces its entry in
        // place, so an update for the device at index 2 re-notifies only row 2. A new address is
        // appended and inserted at the end.
        val oldDevice = devices.find { it.address == device.address }
        if (oldDevice == null) {
            devices.add(device)
            notifyItemInserted(devices.size - 1)
        } else {
            val index = devices.indexOf(oldDevice)
            devices.remove(oldDevice)
            devices.add(index, device)
            notifyItemChanged(index)
        }
    }

    fun clearDevices() {
        devices.clear()
        notifyDataSetChanged()
    }

    fun getDeviceAt(position: Int): BluetoothDevice = devices[position]

    private fun onItemClick(view: View) {
        listener.get()?.onClick(view)
    }

}
