/*
 * Holds one history row: a date, a loading label, a thumbnail and a more button. bindMap sets the
 * date, shows the loading label, then subscribes to the map's bitmap subject and, for each bitmap
 * delivered on the main thread, shows the thumbnail and hides the label. The bitmap subscription
 * follows window attachment: detaching disposes it, and reattaching resubscribes to the last bound
 * map unless showLoading has since forgotten that map. Clicks on the thumbnail or the more button
 * are passed to the weakly held listener along with itemPosition, which the adapter sets before
 * each bindMap.
 */
package app.loadmap

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.alexa.getErrorHandler
import app.loadmap.LoadMapCacheData as MapCacheData
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference
import io.reactivex.rxkotlin.subscribeBy

class SweepHistoryViewHolder(
    private val view: View,
    private val listener: WeakReference<SweepHistoryListener>
) :
    RecyclerView.ViewHolder(view), View.OnClickListener {
    /**
     * Kept so a rebind can call dispose() on the previous one before starting another.
     */
    private var bitmapDisposable: io.reactivex.disposables.Disposable? = null
    /**
     * The map to resubscribe to when the view is reattached; null until bindMap runs and after
     * each showLoading.
     */
    private var boundMapData: MapCacheData? = null

    private val dateText: TextView

    private val moreButton: ImageView

    /**
     * Public so the adapter can restyle its background under the light theme.
     */
    val thumbnail: ImageView

    val loadingText: TextView
    /**
     * Set by the adapter at bind time; it stays 0 until then, so a click before the first bind
     * reports position 0.
     */
    var itemPosition: Int = 0

    init {
        // All four views are looked up once per holder, and the layout must contain each of these
        // ids.
        dateText = itemView.findViewById<TextView>(R.id.item_sweep_history_date_text)!!
        moreButton = itemView.findViewById<ImageView>(R.id.item_sweep_history_more_iv)!!
        thumbnail = itemView.findViewById<ImageView>(R.id.item_sweep_history_iv)!!
        thumbnail.setOnClickListener(this)
        moreButton.setOnClickListener(this)
        loadingText = itemView.findViewById<TextView>(R.id.item_sweep_history_loading_tv)!!
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Resubscribes only when no subscription is live, so a bindMap that ran before
                // attaching is not doubled.
                if (bitmapDisposable == null) boundMapData?.let { bitmapDisposable = subscribeBitmap(it) }
            }

            override fun onViewDetachedFromWindow(v: View) {
                bitmapDisposable?.dispose()
                // Nulled so that the next attach knows it has to resubscribe.
                bitmapDisposable = null
            }
        })
    }

    fun showLoading() {
        boundMapData = null
        loadingText.setVisibility(View.VISIBLE)
        thumbnail.setVisibility(View.GONE)
    }

    fun bindMap(created: String, mapData: MapCacheData) {
        dateText.setText(created)
        // The row returns to the loading label until the new map's first bitmap arrives.
        loadingText.setVisibility(View.VISIBLE)
        thumbnail.setVisibility(View.GONE)

        // Disposing the previous subscription first stops a bitmap from the previously bound map
        // from landing in this row.
        if (bitmapDisposable != null) {
            bitmapDisposable!!.dispose()
        }
        boundMapData = mapData
        bitmapDisposable = subscribeBitmap(mapData)
    }

    private fun subscribeBitmap(mapData: MapCacheData): io.reactivex.disposables.Disposable {
        return mapData.bitmapSubject.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeBy(
            onError = getErrorHandler(),
            onNext = { bitmap ->
                thumbnail.setImageBitmap(bitmap)
                thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP)
                thumbnail.setVisibility(View.VISIBLE)
                loadingText.setVisibility(View.GONE)
            },
        )
    }

    override fun onClick(v: View?) {
        // A single listener serves both views, so the view id decides which callback to fire; any
        // other view does nothing.
        if (v?.getId() == R.id.item_sweep_history_more_iv) {
            listener.get()?.onMoreClicked(itemPosition)
        } else if (v?.getId() == R.id.item_sweep_history_iv) {
            listener.get()?.onItemClicked(itemPosition)
        }
    }
}
