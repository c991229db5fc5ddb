/*
 * Builds a list of map track points from pages, remembering the page offset and the index of the
 * last point held. A change of offset discards everything; pages for the same offset are merged
 * from the current position onward. load opens a 30-second window, and canLoadMore uses it
 * together with update to allow the next request.
 */
package app.device

import app.map.MapPoint
import io.reactivex.schedulers.Schedulers
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

class TrackPager {
    private val tracks = ArrayList<MapPoint>()
    private val subscriptions = CompositeDisposable()

    private var offset = 0
    private var position = 0
    private var loading = false
    private var loaded = false
    private var atEnd = false

    private var disposable: Disposable? = null

    fun clear() {
        tracks.clear()
        offset = 0
        position = 0
    }

    /**
     * Replaces any earlier timer. loading stays true for 30 seconds unless update sets loaded
     * first.
     */
    fun load() {
        disposable?.dispose()
        loading = true
        loaded = false
        disposable = Observable.timer(30, TimeUnit.SECONDS, Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                loading = false
            }
            .also { subscriptions.add(it) }
    }

    fun update(newPoints: List<MapPoint>, start: Int, newOffset: Int) {
        if (offset != newOffset) {
            tracks.clear()
            position = 0
            offset = newOffset

            // After an offset change, only a page that begins at index 0 is kept; other pages
            // leave the list empty.
            if (start == 0 && newPoints.size > 0) {
                tracks.addAll(newPoints)
                position = tracks.size - 1
            }
        } else {
            // Example: with position 9, a page of 10 points starting at 5 overlaps at index 4. The
            // last held point is swapped for points 9 to 14, and position becomes 14.
            if (start <= position && position < (start + newPoints.size)) {
                val filterStart = position - start
                val filteredPoints = newPoints.subList(filterStart, newPoints.size)

                if (tracks.size == 0) {
                    tracks.addAll(filteredPoints)
                } else {
                    tracks.removeAt(tracks.size - 1) // remove the last entry to avoid duplicates
                    tracks.addAll(filteredPoints)
                }

                position = tracks.size - 1
            }
        }

        // True when the page begins just past the last held point. For example, position 14 with
        // start 15 means there was no overlap.
        atEnd = start == position + 1
        loaded = true
    }

    fun getPosition() = position
    fun getTracks() = tracks
    fun canLoadMore() = !loading || loaded
    fun getOffset() = offset
}
