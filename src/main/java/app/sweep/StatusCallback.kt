/*
 * Single-method listener that receives a result delivered as a string.
 */
package app.sweep

interface StatusCallback {
    fun onResult(result: String)
}
