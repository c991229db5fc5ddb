/*
 * Reports to its implementer when scanning starts and when it stops.
 */
package app.addnewdevice

interface ScanProgressListener {
    fun onScanStarted()

    fun onScanStopped()
}
