/*
 * Reports a stopped scan and a restored connection to its implementer.
 */
package app.addnewdevice

interface ConnectionStateListener {
    fun onScanStopped()

    fun onConnectionRestored()
}
