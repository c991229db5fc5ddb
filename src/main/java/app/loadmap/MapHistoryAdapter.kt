/*
 * Binds map-list rows: each preset is matched by mapId to a cache entry, shown in a
 * MapItemViewHolder, and the presenter is asked to reload that map if it is pending. setPresets
 * replaces the rows without notifying the adapter, so the caller must trigger the refresh.
 */
package app.loadmap

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.config.AppConfig
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference

internal class MapHistoryAdapter(
    private val viewModel: WeakReference<MapPresetPresenter>,
    private val mapCacheData: WeakReference<List<LoadMapCacheData>>,
    private val listener: WeakReference<ItemActionListener>
) : RecyclerView.Adapter<MapItemViewHolder>() {
    private val presetList = arrayListOf<LoadMapPresetData>()

    override fun onBindViewHolder(holder: MapItemViewHolder, position: Int) {
        if (presetList.isEmpty()) {
            return
        }
        val presetData = presetList[position]
        // Rows with no matching cache entry, or whose cache list has been collected, stay unbound
        // and keep the recycled holder's old contents.
        val preview = mapCacheData
            .get()
            ?.firstOrNull { it.mapId == presetData.mapId }
            ?: return
        holder.itemPosition = position
        holder.bind(presetData, preview)
        // Binding triggers the load, so maps are loaded as their rows scroll into view.
        viewModel.get()?.reloadMapIfPending(preview.mapId)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MapItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.fragment_load_map_sweep_history_item,
            parent,
            false
        )
        return MapItemViewHolder(view, listener).apply {
            if (AppConfig.getInstance().isLightTheme) {
                previewImage.background = null
                previewImage.setBackgroundColor(Color.WHITE)
            }
        }
    }

    override fun getItemCount(): Int {
        return presetList.size
    }

    fun setPresets(data: ArrayList<LoadMapPresetData>) {
        this.presetList.clear()
        this.presetList.addAll(data)
    }
}
