/*
 * Shows one saved map row: the preset name as text and a preview bitmap streamed from the row's
 * cache data, with loading text until a bitmap arrives. Taps are forwarded by position to a weakly
 * held ItemActionListener. The bitmap subscription is dropped on detach and rebuilt on attach from
 * the last data given to bind.
 */
package app.loadmap

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.alexa.getErrorHandler
import com.tesla.android.vacuum.goog.R
import io.reactivex.disposables.Disposable
import java.lang.ref.WeakReference
import io.reactivex.rxkotlin.subscribeBy
import app.loadmap.LoadMapCacheData as MapCacheData
import app.loadmap.LoadMapPresetData as MapPresetData

/**
 * A custom ViewHolder used to hold one saved map item.
 * This ViewHolder also listens to the click events
 */
class MapItemViewHolder(
    view: View,
    private val listenerRef: WeakReference<ItemActionListener>
) : RecyclerView.ViewHolder(view),
    View.OnClickListener {

    /**
     * Passed unchanged to the listener on each tap, and stays 0 unless the caller updates it for
     * the bound row.
     */
    var itemPosition: Int = 0

    private val rootView: View = view
    private val dateText: TextView = view.findViewById(R.id.item_sweep_history_date_text)!!
    private val moreButton: ImageView = view.findViewById(R.id.item_sweep_history_more_iv)!!
    val previewImage: ImageView = view.findViewById(R.id.item_sweep_history_iv)!!
    val loadingText: TextView = view.findViewById(R.id.item_sweep_history_loading_tv)!!

    private var loadSubscription: Disposable? = null
    private var boundMapData: MapCacheData? = null

    init {
        moreButton.setOnClickListener(this)
        previewImage.setOnClickListener(this)
        rootView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Only resubscribes when no subscription is live and bind has stored data, so a
                // reattach does not stack a second subscriber.
                if (loadSubscription == null) boundMapData?.let { loadSubscription = subscribeBitmap(it) }
            }

            override fun onViewDetachedFromWindow(v: View) {
                loadSubscription?.dispose()
                loadSubscription = null
            }
        })
    }

    override fun onClick(view: View?) {
        val id: Int = view?.id ?: return
        when (id) {
            // The more button reports onItemSelected and the preview image reports onItemDeleted;
            // a cleared listener reference drops the tap.
            R.id.item_sweep_history_more_iv -> listenerRef.get()?.onItemSelected(itemPosition)
            R.id.item_sweep_history_iv -> listenerRef.get()?.onItemDeleted(itemPosition)
        }
    }

    fun bind(presetData: MapPresetData, mapData: MapCacheData) {
        dateText.text = presetData.mapName ?: ""

        loadingText.visibility = View.VISIBLE
        previewImage.visibility = View.GONE

        // Disposing first keeps a recycled holder from receiving bitmaps meant for the item it
        // showed before.
        loadSubscription?.dispose()
        boundMapData = mapData
        loadSubscription = subscribeBitmap(mapData)
    }

    private fun subscribeBitmap(mapData: MapCacheData): Disposable {
        // Switches to the main thread because onNext touches views; errors go to the shared
        // handler.
        return mapData.bitmapSubject.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeBy(
            getErrorHandler(),
            onNext = {
                previewImage.setImageBitmap(it)
                previewImage.scaleType = ImageView.ScaleType.CENTER_CROP
                previewImage.visibility = View.VISIBLE
                loadingText.visibility = View.GONE
            }
        )
    }
}
