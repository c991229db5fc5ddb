package app.robohome.devicepresenter

import android.app.Activity
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.tesla.android.vacuum.goog.R

/**
 * The load-map popup of the device screen: the device's favourite maps by name, then a clear-map
 * entry. Picking a map or the clear entry closes the popup and goes to the listener; the listener
 * checks the device state and asks for confirmation.
 */
class ManualControlController private constructor(private val dialog: AlertDialog) {

    interface ManualControlListener {
        fun onClearMapRequested()

        /** index: the position of the map in the list given to create. */
        fun onLoadMapRequested(index: Int)
    }

    fun dismiss() {
        dialog.dismiss()
    }

    /**
     * Builds and shows the popup.
     */
    open class Builder(private val activity: Activity) {
        fun create(mapNames: List<String>, listener: ManualControlListener): ManualControlController {
            val items = mapNames + activity.getString(R.string.activity_device_setting_item_clear_map)
            val dialog = AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_load_map_text_load_map)
                .setItems(items.toTypedArray()) { _: DialogInterface, which: Int ->
                    if (which < mapNames.size) {
                        listener.onLoadMapRequested(which)
                    } else {
                        listener.onClearMapRequested()
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .create()
            dialog.show()
            return ManualControlController(dialog)
        }
    }

    /** The same as Builder, under the name the guide's last step uses. */
    class Factory(activity: Activity) : Builder(activity)
}
