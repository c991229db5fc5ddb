/*
 * Receives provisioning outcomes: Wi-Fi network names, an error code, or success.
 */
package app.device

interface ProvisionListener {

    fun onScanResults(ssids: List<String>)

    fun onError(errorCode: ConnectErrorCode)

    fun onSuccess()
}
