/*
 * Binds each DeviceMoshi in devices to a DeviceViewHolder inflated from one shared cell layout,
 * and gives every holder that shows a device the same action listener. Positions past the end of
 * the list are cleared instead of bound.
 */
package app.devicecontrol

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorrinia.android.common_models.moshi.DeviceMoshi
import com.tesla.android.vacuum.goog.R

/**
 * RecyclerView适配器，用于显示设备列表，列表末尾多出一个空的卡片项
 */
class DeviceListAdapter(itemListener: DeviceViewHolder.DeviceActionListener) : RecyclerView.Adapter<DeviceViewHolder>() {

    private val itemListener: DeviceViewHolder.DeviceActionListener

    var devices: MutableList<DeviceMoshi> = ArrayList()

    init {
        this.itemListener = itemListener
    }

    override fun getItemCount(): Int {
        // With three devices this returns 4: positions 0–2 show devices and position 3 is the
        // blank card. An empty list still yields 1.
        return devices.size.plus(1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.control_activity_device_center_cell, parent, false) as ViewGroup
        return DeviceViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        if (position < devices.size) {
            val device = devices.get(position)
            holder.setListener(itemListener)
            holder.bindDevice(device)
        } else {
            holder.clearDevice()
        }
    }
}
