/*
 * Shows a list of Wi-Fi network names plus a final entry, taken from a string resource, for
 * entering another name by hand. setWifiNames replaces the whole list. Every row click goes
 * through this adapter's onClick to the weakly held listener, which can read the name back with
 * getWifiAt.
 */
package app.addnewdevice

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dorrinia.android.robohome.BaseApplication
import com.tesla.android.vacuum.goog.R
import util.text.StringUtils
import java.lang.ref.WeakReference

/**
 * WifiAdapter is an adapter to display all wifi ssid names and an item to navigate to input custom wifi name by user.
 */
internal class WifiAdapter(
        private val listener: WeakReference<View.OnClickListener?>
) : RecyclerView.Adapter<WifiViewHolder>(), View.OnClickListener {

    private val wifiNames: MutableList<String> = ArrayList()

    fun setWifiNames(wifiNames: List<String>) {
        this.wifiNames.clear()
        wifiNames.forEach {
            // Blank names and repeats are dropped while first-seen order is kept, so ["A", "B",
            // "A"] becomes A, B.
            if (!StringUtils.isBlank(it) && !this.wifiNames.contains(it)) {
                this.wifiNames.add(it)
            }
        }
        // Add customization item
        val app = BaseApplication.getInstance()
        val other = app.getString(R.string.activity_add_new_device_text_wifi_other)
        // The custom-entry item is always last, so its position equals getItemCount() - 1, and the
        // list is never empty after setWifiNames.
        this.wifiNames.add(other)

        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WifiViewHolder {
        val item = LayoutInflater.from(parent.context).inflate(
                R.layout.view_add_new_device_recycler_item_wifi,
                parent, false
        ) as ViewGroup
        item.setOnClickListener(this)
        return WifiViewHolder(item)
    }

    override fun onBindViewHolder(
            holder: WifiViewHolder,
            position: Int
    ) {
        holder.bindName(wifiNames[position])
    }

    override fun getItemCount(): Int = wifiNames.size

    fun getWifiAt(position: Int): String = wifiNames[position]

    /**
     * Called when a view has been clicked.
     */
    override fun onClick(view: View?) {
        if (view == null) return
        listener.get()?.onClick(view)
    }

}
