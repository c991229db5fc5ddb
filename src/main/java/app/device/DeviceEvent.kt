package app.device

/**
 * A notice about one device for the user (for example a robot alert), shown by the device center
 * as a dialog with this title and message. Pushed through CacheData.deviceEventPublishSubject.
 */
data class DeviceEvent(
    val title: String,
    val message: String,
)
