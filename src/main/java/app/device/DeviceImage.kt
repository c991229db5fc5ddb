package app.device

import android.graphics.Bitmap

/**
 * A picture of a device model (or of one of its colours) in the device catalog.
 */
data class DeviceImage(val bitmap: Bitmap?)
