/*
 * Receiver for start, stop and error notifications; implementers define the handling.
 */
package app.device

interface StatusListener {
    fun onStart()

    fun onStop()

    fun onError()
}
