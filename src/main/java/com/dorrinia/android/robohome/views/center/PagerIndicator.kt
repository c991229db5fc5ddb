/*
 * Shows one radio-button dot per page in a horizontally centred group. pageCount decides how many
 * dots exist, and pageIndicators holds the same buttons in child order. setPageCount rebuilds
 * every dot from scratch, setCheckedIndex checks exactly one dot, and highlightPage swaps each
 * dot's background between the selected and normal drawables.
 */
package com.dorrinia.android.robohome.views.center

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.content.ContextCompat
import com.tesla.android.vacuum.goog.R

class PagerIndicator(context: Context, ats: AttributeSet) : RadioGroup(context, ats) {
    private val pageIndicators: MutableList<RadioButton> = ArrayList()
    /**
     * Starts at 1, so the init block builds a single dot before any count is set.
     */
    private var pageCount = 1

    init {
        gravity = Gravity.CENTER_HORIZONTAL
        rebuildDots()
    }

    private fun createDot(): RadioButton {
        val button = RadioButton(context)
        val states = arrayOf(
            intArrayOf(-android.R.attr.state_enabled),
            intArrayOf(android.R.attr.state_enabled)
        )

        val colors = intArrayOf(
            R.drawable.page_indicator_normal,
            R.drawable.page_indicator_selected)

        val colorStateList = ColorStateList(states, colors)
        button.buttonDrawable = ContextCompat.getDrawable(context, android.R.color.transparent)
        button.background = null

        button.buttonTintList = colorStateList

        return button
    }

    private fun rebuildDots() {
        // Children and list are cleared together so that list index i and child i always refer to
        // the same dot; a count of 0 leaves the group empty.
        removeAllViews()
        pageIndicators.clear()
        if (pageCount > 0) {
            // The sizes are raw pixels rather than dp: 40x40 dots with 5px margins. One params
            // object is shared by every dot.
            val layoutParams  = ViewGroup.MarginLayoutParams(40, 40)
            layoutParams.setMargins(5, 5, 5, 5)
            for (i in 0 until pageCount) {
                val dot = createDot()
                addView(dot, i, layoutParams)
                pageIndicators.add(dot)
            }
        }
    }

    /**
     * A position outside 0 until pageCount matches no dot, so every dot gets the normal
     * background.
     */
    fun highlightPage(position: Int) {
        for (i in 0 until pageCount) {
            if (position == i) {
                getChildAt(i).setBackgroundResource(R.drawable.page_indicator_selected)
            } else {
                getChildAt(i).setBackgroundResource(R.drawable.page_indicator_normal)

            }
        }
    }

    fun setCheckedIndex(position: Int) {
        // Valid indices are 0 until pageCount; with a count of 0, every index throws.
        if (position < 0 || position >= pageCount) {
            throw IllegalArgumentException("Illegal index.")
        }

        for (i in 0 until pageCount) {
            pageIndicators[i].isChecked = (i == position)
        }
    }

    fun setPageCount(count: Int) {
        // Zero is allowed and yields no dots; only negative counts are rejected.
        if (count < 0) {
            throw IllegalArgumentException("Page count should not be negative.")
        }
        this.pageCount = count
        rebuildDots()
    }
}
