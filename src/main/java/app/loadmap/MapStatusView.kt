/*
 * View contract for the loading, progress warning, error and empty states, plus hiding the loader.
 */
package app.loadmap

interface MapStatusView {
    fun setLoading(loading: Boolean)

    fun showWarning(progress: Int)

    fun showError()

    fun showEmpty()

    fun hideLoading()
}
