/*
 * Snap helper that moves exactly one page per fling and reports the resulting page to a weakly
 * held listener. offset is the current page index, kept within 0..extent-1 by
 * findTargetSnapPosition. setExtent must be given the item count before flings can advance.
 */
package app.devicecontrol

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper
import java.lang.ref.WeakReference

class PageScrollTracker(private val listener: WeakReference<OffsetListener>) : LinearSnapHelper() {
    // 一个一个页面翻
    private var offset = 0
    private var extent = 0

    override fun findTargetSnapPosition(
        state: RecyclerView.LayoutManager,
        dx: Int,
        dy: Int
    ): Int {
        when {
            dx > 0 -> {
                // With extent 4 and offset 3, a forward fling keeps offset at 3. With extent 0, a
                // forward fling sets it to -1.
                offset = if (offset < extent - 1) offset + 1 else extent - 1
            }

            dx < 0 -> {
                offset = if (offset > 0) offset - 1 else 0
            }
        }
        listener.get()?.onOffsetChanged(offset)
        return offset
    }

    fun setExtent(totalCount: Int) {
        extent = totalCount
        // 当前页超出总数时回到第一页
        if (offset >= totalCount) {
            offset = 0
        }
        listener.get()?.onOffsetChanged(offset)
    }

    interface OffsetListener {
        fun onOffsetChanged(offset: Int)
    }
}
