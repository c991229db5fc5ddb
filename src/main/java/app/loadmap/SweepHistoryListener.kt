/*
 * Click callbacks from a history row, for the more button and the thumbnail, identified by row
 * position.
 */
package app.loadmap

interface SweepHistoryListener {
    fun onMoreClicked(position: Int)

    fun onItemClicked(position: Int)
}
