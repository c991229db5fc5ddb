package app.device

import app.device.ModelFamily as DeviceModelType

/**
 * One model of a vendor in the device catalog: its model number (the model_id the cloud reports)
 * and the product line it belongs to.
 */
interface DeviceModel {
    val modelNumber: Int
    val typeData: DeviceModelType
}
