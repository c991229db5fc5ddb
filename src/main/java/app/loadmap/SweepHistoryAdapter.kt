/*
 * Fills the sweep history list, with one row per task held in tasks. Binding a row asks the
 * presenter for that task's result, finds the cached map whose id matches the result's explored
 * map, and passes that map to the holder along with the task's formatted creation date.
 * Subscriptions are tracked both by position and by holder, so a rebind removes the previous one
 * before storing a new one. All of them are cleared when the adapter is detached from its
 * RecyclerView. The presenter, map list and listener are held weakly, so once any of them is
 * collected, binds stop filling rows and those rows stay in their loading state.
 */
package app.loadmap

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.alexa.getErrorHandler
import app.config.AppConfig.FeatureFlags
import app.feedback.DateUtils
import app.loadmap.LoadMapCacheData as MapCacheData
import com.dorrinia.android.common_models.moshi.TaskMoshi
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference
import java.text.DateFormat
import io.reactivex.rxkotlin.subscribeBy

internal class SweepHistoryAdapter(
    val viewModel: WeakReference<MapPresetPresenter>,
    val mapCacheData: WeakReference<List<MapCacheData>>,
    private val listener: WeakReference<SweepHistoryListener>
) :
    RecyclerView.Adapter<SweepHistoryViewHolder>() {
    /**
     * Row source: the index i in onBindViewHolder is an index into this list, and getItemCount
     * returns its size.
     */
    private val tasks: ArrayList<TaskMoshi>
    /**
     * Keyed by adapter position, so binding position 3 again replaces the subscription stored for
     * position 3.
     */
    private val subscriptions: HashMap<Int, io.reactivex.disposables.Disposable>
    private val disposables: io.reactivex.disposables.CompositeDisposable
    /**
     * Keyed by holder, because a recycled holder can be bound at a new position while its old
     * subscription is still stored under its old position key.
     */
    private val holderSubscriptions = HashMap<SweepHistoryViewHolder, io.reactivex.disposables.Disposable>()

    init {
        tasks = ArrayList()
        subscriptions = HashMap()
        disposables = io.reactivex.disposables.CompositeDisposable()
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): SweepHistoryViewHolder {
        val root: View = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.fragment_load_map_sweep_history_item, parent, false)
        val holder = SweepHistoryViewHolder(root, listener)

        // Under the light theme, the thumbnail's background drawable is replaced with plain white.
        if (FeatureFlags.getLazyInstance().isLightTheme) {
            holder.thumbnail.background = null
            holder.thumbnail.setBackgroundColor(Color.WHITE)
        }

        return holder
    }

    override fun onBindViewHolder(holder: SweepHistoryViewHolder, i: Int) {
        if (tasks.isEmpty()) {
            return
        }

        // showLoading also forgets the holder's previous map, so reattaching the view cannot
        // resubscribe to the old map's bitmap.
        holder.showLoading()

        // A position or holder bound again first disposes its previous entry before a new one is stored.
        val disposable = subscriptions[i]
        if (disposable != null) {
            // CompositeDisposable.remove also disposes the removed subscription, so a late result
            // can no longer overwrite this row.
            disposables.remove(disposable)
        }
        holderSubscriptions.remove(holder)?.let { disposables.remove(it) }

        val presenter = viewModel.get()
        if (presenter != null) {
            // If getTaskResult returns null, nothing is stored and the row keeps showing the
            // loading label.
            presenter.getTaskResult(tasks[i].taskId)?.let { it1 ->
                // The task result arrives on a network thread; the row is filled on the main one.
                it1.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeBy(
                    onError = getErrorHandler(),
                    onNext = onNext@{ historyData ->
                        val latestMapData: MapCacheData? =
                            mapCacheData.get()
                                ?.firstOrNull { item -> item.mapId == historyData.exploreMap.mapId }

                        // A result whose map id has no entry in the cached list leaves the row in
                        // loading.
                        if (latestMapData == null) {
                            return@onNext
                        }

                        val date = DateUtils.formatDateTime(
                            tasks[i].created,
                            DateFormat.SHORT,
                            DateFormat.SHORT
                        )

                        // Setting the position here means clicks report the row position as of the
                        // latest bind that produced a result.
                        holder.itemPosition = i
                        // A null formatted date is shown as empty text.
                        holder.bindMap(date ?: "", latestMapData)
                        viewModel.get()?.reloadMapIfPending(latestMapData.mapId)
                    }
                )
            }?.let {
                // The same subscription is recorded under the position, under the holder and in
                // the composite, so any of the three paths can dispose it.
                subscriptions[i] = it
                holderSubscriptions[holder] = it
                disposables.add(it)
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // clear() disposes every row subscription, and the two maps are emptied to match.
        disposables.clear()
        subscriptions.clear()
        holderSubscriptions.clear()
    }

    override fun getItemCount(): Int {
        return tasks.size
    }

    /**
     * Only replaces the list; the caller must notify the adapter afterwards, as the fragment does
     * with notifyDataSetChanged.
     */
    fun setData(data: List<TaskMoshi>) {
        tasks.clear()
        tasks.addAll(data)
    }
}
