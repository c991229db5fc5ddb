/*
 * Callback contract that reports a list item being selected or deleted, identified by its adapter
 * position.
 */
package app.loadmap

interface ItemActionListener {
    fun onItemSelected(position: Int)

    fun onItemDeleted(position: Int)
}
