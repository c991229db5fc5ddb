/*
 * Holds a device model number and family, exposing them through DeviceModel, plus optional default
 * and per-colour images.
 */
package app.device

import app.device.ModelFamily as DeviceModelType

data class DeviceModelData(
    val model: Int,
    val type: DeviceModelType,
    var image: DeviceImage? = null
) : DeviceModel {

    override val modelNumber: Int
        get() = model

    override val typeData: DeviceModelType
        get() = type

    /**
     * Declared in the body, so equals, hashCode, toString and copy ignore it, unlike image.
     */
    var variants: Map<DeviceColor, DeviceImage>? = null

}
