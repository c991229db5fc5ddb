package app.broadcast

import android.view.View

/**
 * Receives taps on the message center's rows, with the row's position.
 */
interface ClickListener {
    fun onItemClicked(v: View, position: Int)
}
