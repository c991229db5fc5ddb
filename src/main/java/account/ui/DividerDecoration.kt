/*
 * Separates list rows with a thin light line: getItemOffsets reserves HEIGHT pixels below every
 * item, and onDraw paints a 2-pixel rectangle into that gap under each visible child.
 */
package account.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class DividerDecoration : RecyclerView.ItemDecoration() {
  companion object {
    const val HEIGHT = 2
  }

  private var paint = Paint().apply {
    isAntiAlias = true
    isDither = true
  }

  override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
    // save and restore leave the canvas state as it was for later drawing.
    c.save()
    val childCount = parent.childCount
    for (i in 0 until childCount) {
      val child = parent.getChildAt(i)
      drawDivider(c, child)
    }
    c.restore()
  }

  // Draws a thin line directly below the given item.
  private fun drawDivider(c: Canvas, child: View) {
    child.let {
      val left = it.left.toFloat()
      val bottom = it.bottom.toFloat()
      val right = it.right.toFloat()
      paint.color = Color.parseColor("#EFEFF4")
      c.drawRect(
        left, bottom, right,
        bottom + 2,
        paint
      )
    }
  }

  override fun getItemOffsets(
    outRect: Rect,
    view: View,
    parent: RecyclerView,
    state: RecyclerView.State
  ) {
    // Indexed assignment calls Rect.set(left, top, right, bottom), so only the bottom gets HEIGHT,
    // matching the 2 pixels drawn.
    outRect[0, 0, 0] = HEIGHT
  }
}
