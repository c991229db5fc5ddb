/*
 * Holds a discovered device's UUID together with the IP address and port it resolved to.
 */
package app.config

import java.util.UUID

data class BonjourDevice constructor(val deviceId: UUID, val ip: String, val port: Int)
