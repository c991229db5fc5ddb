package app.broadcast

import android.view.View

/**
 * Receives the rows' actions of MessageAdapter: a check box changed in edit mode, or a row tapped.
 * The notification list implements it under the name NotificationListener.
 */
interface DeviceMessageListener {
    fun onItemChecked(position: Int, checked: Boolean)

    fun onItemClicked(v: View, position: Int)
}
