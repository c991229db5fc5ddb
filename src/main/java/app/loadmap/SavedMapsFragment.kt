/*
 * Lists the saved maps held by the activity-scoped MapPresetPresenter, shows how many are saved
 * out of six, and routes row taps to the hosting activity through LoadMapInteraction. onAttach
 * must run first: it obtains the presenter and the host, which onCreateView uses to build the
 * adapter and subscribe to favoriteMapsSubject. Each emission refreshes the counts and, when
 * non-empty, the adapter's presets. Both tap handlers resolve a position to a map id and act only
 * on a map whose load has finished.
 */
package app.loadmap

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.alexa.getErrorHandler
import app.binding.LoadMapBinding
import app.feedback.AppUtils
import app.loadmap.LoadMapCacheData as MapCacheData
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference
import io.reactivex.rxkotlin.subscribeBy

class SavedMapsFragment : Fragment(), ItemActionListener {
    // Shows either the list with the saved map count or the empty text.
    private fun updateCounts() {
        // Without a presenter or a count the views are left as they are.
        val count = viewModelRef?.get()?.favoriteMapCount ?: return
        if (count == 0) {
            recyclerView?.visibility = View.GONE
            countText?.visibility = View.GONE
            emptyText?.visibility = View.VISIBLE
        } else {
            recyclerView?.visibility = View.VISIBLE
            emptyText?.visibility = View.GONE
        }
        // Remaining slots out of six; for example, 2 saved maps fill the count string with 2 and
        // 4.
        val remain = 6 - count
        if (count != 0) {
            countText?.visibility = View.VISIBLE
            countText?.text =
                String.format(
                    requireContext().resources.getString(R.string.fragment_load_map_text_saved_map_count),
                    count,
                    remain
                )
        } else if (count == 0 || count == 6) {
            countText?.visibility = View.GONE
        }
    }

    private var adapter: MapHistoryAdapter? = null
    private var viewModelRef: WeakReference<MapPresetPresenter>? = null
    private var interactionRef: WeakReference<LoadMapInteraction>? = null

    private var recyclerView: RecyclerView? = null
    private var emptyText: TextView? = null
    private var countText: TextView? = null
    private val subscriptions = io.reactivex.disposables.CompositeDisposable()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Scoped to the activity, so the same presenter instance outlives this fragment's views.
        val viewModel =
            ViewModelProvider(requireActivity()).get(MapPresetPresenter::class.java)
        viewModelRef = WeakReference<MapPresetPresenter>(viewModel)

        // A host that does not implement LoadMapInteraction fails attachment with a message naming
        // the context.
        try {
            interactionRef = WeakReference<LoadMapInteraction>(context as LoadMapInteraction)
        } catch (e: ClassCastException) {
            throw ClassCastException(context.toString() + " must implement LoadMapInteraction")
        }
    }

    override fun onCreateView(        inflater: LayoutInflater,        container: ViewGroup?,        savedInstanceState: Bundle?    ): View? {
        val viewBinding: LoadMapBinding = LoadMapBinding.inflate(inflater, container, false)
        countText = viewBinding.countText
        recyclerView = viewBinding.recyclerView
        emptyText = viewBinding.emptyText

        recyclerView?.setLayoutManager(
            LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        )
        recyclerView?.addItemDecoration(SpacingItemDecoration2(30))

        // If the presenter has no mapItems list, the adapter stays null and the list shows
        // nothing.
        viewModelRef?.get()?.mapItems?.let {
            adapter =
                MapHistoryAdapter(
                    viewModelRef!!,
                    WeakReference<List<MapCacheData>>(it),
                    WeakReference<ItemActionListener>(this)
                )
        }
        recyclerView?.setAdapter(adapter)

        viewModelRef
            ?.get()
            ?.favoriteMapsSubject
            ?.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            ?.let { observable ->
                observable.subscribeBy(
                    getErrorHandler(),
                    onNext = {
                        updateCounts()
                        if (it.isNotEmpty()) {
                            // An empty emission is not pushed to the adapter, so the old rows stay
                            // in it; updateCounts decides visibility from favoriteMapCount
                            // instead.
                            adapter?.setPresets(it)
                            adapter?.notifyDataSetChanged()
                        }
                    }
                )
            }
            ?.let { subscriptions.add(it) }

        return viewBinding.getRoot()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Calling clear rather than dispose leaves the composite reusable when onCreateView
        // subscribes again for a new view.
        subscriptions.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Subscriptions are released in onDestroyView and again in onDestroy.
        subscriptions.clear()
    }

    override fun onDetach() {
        super.onDetach()
        viewModelRef = null
    }

    override fun onItemSelected(position: Int) {
        // The position is looked up in the subject's current list; a missing presenter, list or id
        // shows an internal-error toast, while an out-of-range position throws from List.get.
        val mapId = viewModelRef
            ?.get()
            ?.favoriteMapsSubject
            ?.value
            ?.get(position)
            ?.mapId
            ?: let {
                AppUtils.showToast(requireContext(), R.string.warning_internal_error)
                return
            }
        // Silently ignores the tap unless the matching entry in mapItems has finished loading.
        val state =
            viewModelRef
                ?.get()
                ?.mapItems
                ?.firstOrNull {
                    it.mapId == mapId
                }
                ?.loadState
                ?.takeIf {
                    it == MapLoadState.FINISHED
                }
                ?: return
        // Reached from the row's more button, so a finished map opens its menu.
        interactionRef?.get()?.showMapMenu(mapId)
    }

    override fun onItemDeleted(position: Int) {
        // Same id lookup and load check as onItemSelected; the row's preview tap lands here and
        // opens the finished map in the host.
        val mapId = viewModelRef
            ?.get()
            ?.favoriteMapsSubject
            ?.value
            ?.get(position)
            ?.mapId
            ?: let {
                AppUtils.showToast(requireContext(), R.string.warning_internal_error)
                return
            }
        val state =
            viewModelRef
                ?.get()
                ?.mapItems
                ?.firstOrNull {
                    it.mapId == mapId
                }
                ?.loadState
                ?.takeIf {
                    it == MapLoadState.FINISHED
                }
                ?: return
        interactionRef?.get()?.openPresetMap(mapId)
    }
}
