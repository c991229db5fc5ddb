/*
 * Adds an equal pixel gap on the left, right and bottom of every RecyclerView row, and on top of
 * the first row only. Adjacent rows are therefore separated by one gap rather than two, while the
 * list still gets a gap above its first row.
 */
package app.loadmap

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        outRect.left = spacing
        outRect.right = spacing
        outRect.bottom = spacing

        // Only the first item gets a top margin
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = spacing
        }
    }
}
