/*
 * Calls onPositionChanged while the list is being dragged or settling and a LinearLayoutManager
 * shows the final item, as a hook for loading more; onScrolled runs on each scroll step, so the
 * callback can fire several times in a row.
 */
package app.broadcast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class LoadMoreScrollListener : RecyclerView.OnScrollListener() {
    private var firstVisiblePosition = 0
    private var lastVisiblePosition = 0
    private var layoutManager: RecyclerView.LayoutManager? = null
    private var mScrolling = false
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (recyclerView.getLayoutManager() is LinearLayoutManager) {
            layoutManager = recyclerView
                .getLayoutManager()
            // Holds the item count, not a visible position: with 20 items and row 19 last visible,
            // onPositionChanged(20, 19) is called.
            firstVisiblePosition =
                layoutManager!!.getItemCount()
            lastVisiblePosition =
                (layoutManager!! as LinearLayoutManager).findLastVisibleItemPosition()
        }
        if (mScrolling && firstVisiblePosition != lastVisiblePosition) {
            if (lastVisiblePosition == firstVisiblePosition - 1) {
                onPositionChanged(
                    firstVisiblePosition, lastVisiblePosition
                )
            }
        }
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        mScrolling =
            newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING
    }

    abstract fun onPositionChanged(firstVisiblePosition: Int, lastVisiblePosition: Int)
}
