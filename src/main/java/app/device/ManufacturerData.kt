/*
 * Pairs a manufacturer number with the set of device models it makes.
 */
package app.device

data class ManufacturerData(val manufacturer: Int, val models: Set<DeviceModelData>)
