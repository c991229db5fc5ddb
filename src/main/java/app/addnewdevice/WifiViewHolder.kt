/*
 * Holds one Wi-Fi row, binding its layout once at construction and keeping only a weak reference
 * to the name TextView, which bindName fills with the given network name.
 */
package app.addnewdevice

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.binding.AddNewDeviceWifiItemBinding
import java.lang.ref.WeakReference

/**
 * WifiViewHolder holds the view of a single wifi list item.
 */
internal class WifiViewHolder(
        itemView: ViewGroup
) : RecyclerView.ViewHolder(itemView) {

    private val nameViewRef: WeakReference<TextView?> = run {
        val binding = AddNewDeviceWifiItemBinding.bind(itemView)
        WeakReference(binding.nameText)
    }

    fun bindName(name: String) {
        nameViewRef.get()?.apply { text = name }
    }

}
