package app.device

import app.cloud.CloudClient
import app.feedback.PreferenceStore
import com.dorrinia.android.robohome.BaseApplication
import java.util.Calendar

/**
 * Picks the cloud client matching the device's generation.
 */
fun DeviceController.getConnectionType(): CloudClient =
    if (isNewGenDevice) CloudClient.getInstance() else CloudClient.getEuInstance()

/**
 * Returns true if the firmware-update prompt was not yet shown today for this device,
 * and records today's date for the device.
 */
fun DeviceController.shouldShowFirmwareUpdate(): Boolean {
    // Throws if device is null; the device id keeps one prompt record per device.
    val mac = device!!.deviceId
    val cal = Calendar.getInstance()
    // Calendar.MONTH is zero-based, so January is 0; the stamp is only compared for equality.
    val todayStamp = "${cal.get(Calendar.YEAR)}-${cal.get(Calendar.MONTH)}-${cal.get(Calendar.DAY_OF_MONTH)}"
    val key = "com.dorrinia.android.robohome.feature.show_firmware_update:$mac"
    val stored = PreferenceStore.getString(BaseApplication.getInstance(), key)
    // Written before comparing, so a second call on the same day returns false.
    PreferenceStore.putString(BaseApplication.getInstance(), key, todayStamp)
    return stored != todayStamp
}
