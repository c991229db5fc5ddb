/*
 * Shows the sweep history as a list of map thumbnails. When attached, it gets the activity-scoped
 * MapPresetPresenter and requires the host context to implement HistoryMapInteraction.
 * onCreateView builds a vertical list with 30-pixel spacing, builds the adapter from the
 * presenter's cached maps, and subscribes to taskListSubject to hide the progress bar and refresh
 * the rows. Row clicks come back through SweepHistoryListener: a thumbnail click opens a map and
 * the more button previews one, each only when the matching cached map's loadState is FINISHED.
 * Every subscription goes into one composite, which is cleared in onDestroyView and again in
 * onDestroy.
 */
package app.loadmap

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.alexa.getErrorHandler
import app.binding.FragmentLoadMapSweepHistoryBinding
import app.feedback.AppUtils
import app.loadmap.LoadMapCacheData as MapCacheData
import com.dorrinia.android.common_models.moshi.TaskResultMoshi
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference
import io.reactivex.rxkotlin.subscribeBy

class SweepHistoryFragment : Fragment(), SweepHistoryListener {
    /**
     * Nulled in onDestroyView and fetched again in onCreateView, because the view can be recreated
     * without a new onAttach.
     */
    private var viewModelRef: WeakReference<MapPresetPresenter>? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: SweepHistoryAdapter? = null
    private var interactionRef: WeakReference<HistoryMapInteraction?>? = null
    private val disposables: io.reactivex.disposables.CompositeDisposable

    init {
        disposables = io.reactivex.disposables.CompositeDisposable()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        val viewModel = requireActivity().let {
            ViewModelProvider(it).get(
                MapPresetPresenter::class.java
            )
        }
        viewModelRef = WeakReference<MapPresetPresenter>(viewModel)

        try {
            // If the context does not implement the interface, the cast throws, and the exception
            // is rethrown with a message naming the context.
            interactionRef = WeakReference<HistoryMapInteraction?>(context as HistoryMapInteraction?)
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implement HistoryMapInteraction")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding: FragmentLoadMapSweepHistoryBinding =
            FragmentLoadMapSweepHistoryBinding.inflate(inflater, container, false)
        recyclerView = binding.recyclerView

        val layoutManager = LinearLayoutManager(requireContext())
        layoutManager.orientation = RecyclerView.VERTICAL
        recyclerView?.setLayoutManager(layoutManager)
        // The spacing value is in pixels, because it is written straight into the item offset
        // rect.
        recyclerView?.addItemDecoration(SpacingItemDecoration(30))

        if (viewModelRef == null) {
            // ViewModelProvider scoped to the activity returns the same presenter instance that
            // onAttach obtained.
            viewModelRef = WeakReference<MapPresetPresenter>(ViewModelProvider(requireActivity()).get(MapPresetPresenter::class.java))
        }
        val viewModel = viewModelRef
        if (viewModel != null) {
            val mapCacheData = viewModel.get()?.mapItems
            // When mapItems is null, no new adapter is built and the field keeps whatever it held
            // before.
            if (mapCacheData != null) {
                adapter = SweepHistoryAdapter(
                    viewModel,
                    WeakReference<List<MapCacheData>>(mapCacheData),
                    WeakReference<SweepHistoryListener>(this)
                )
            }
        }
        recyclerView?.setAdapter(adapter)


        // Each emission of the task list, delivered on the main thread, hides the progress bar,
        // replaces the adapter's tasks and redraws every row.
        viewModelRef?.get()?.taskListSubject?.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            ?.let {
                it.subscribeBy(
                    onError = getErrorHandler(),
                    onNext = {
                        binding.progressBar.visibility = View.GONE
                        adapter?.setData(it)
                        adapter?.notifyDataSetChanged()
                    },
                )
            }?.let {
                disposables.add(it)
            }

        return binding.root
    }

    /**
     * Entries added in onCreateView and by clicks are cleared in onDestroyView and again here.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposables.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposables.clear()
        // Removing the adapter makes RecyclerView call the adapter's onDetachedFromRecyclerView,
        // which disposes its row subscriptions.
        recyclerView?.setAdapter(null)
        viewModelRef = null
    }

    override fun onMoreClicked(position: Int) {
        // The position indexes the presenter's current task list. If the presenter, the list or
        // the entry's task id is missing, the click is ignored without any message.
        val taskId: String = viewModelRef?.get()?.taskListSubject?.value?.get(position)?.taskId
            ?: return
        // Unlike the list refresh, this request is not moved to the main thread before its
        // callback runs.
        viewModelRef?.get()?.getTaskResult(taskId)?.let {
            it.subscribeBy(
                onError = getErrorHandler(),
                onNext = { historyData: TaskResultMoshi ->

                    val mapId: String = historyData.exploreMap.mapId

                    // Don't try and show a map preview if the
                    // status isn't yet finished.
                    if (viewModelRef?.get()?.mapItems
                            ?.firstOrNull { item -> item.mapId == mapId }?.loadState
                        === MapLoadState.FINISHED
                    ) {
                        interactionRef?.get()?.previewMap(mapId)
                    }
                }
            )
        }?.let { disposables.add(it) }
    }

    override fun onItemClicked(position: Int) {
        // Every missing step on this path shows the same internal-error alert and stops.
        val presenter: MapPresetPresenter? = viewModelRef?.get()
        if (presenter == null) {
            AppUtils.showAlertDialog(
                requireContext(),
                R.string.warning_internal_error
            )
            return
        }

        val taskId: String? = presenter.taskListSubject?.value?.get(position)?.taskId

        if (taskId == null) {
            AppUtils.showAlertDialog(
                requireContext(),
                R.string.warning_internal_error
            )
            return
        }

        // The map id comes from the presenter's taskDetails cache rather than from a new
        // getTaskResult request, as onMoreClicked makes.
        val mapId = presenter.taskDetails?.get(taskId)?.value?.exploreMap?.mapId
        if (mapId == null) {
            AppUtils.showAlertDialog(
                requireContext(),
                R.string.warning_internal_error
            )
            return
        }

        val state: MapLoadState? = presenter.mapItems
            ?.firstOrNull { item -> item.mapId == mapId }?.loadState

        // A map that is still loading, or that has no cached entry, is ignored silently with no
        // alert.
        if (state !== MapLoadState.FINISHED) {
            return
        }

        interactionRef?.get()?.openMap(mapId)
    }
}
