/*
 * Builds four launcher shortcuts per device, one for each operation, and publishes, lists or
 * removes the app's dynamic shortcuts through ShortcutManagerCompat. Each shortcut's id is the
 * action's actionId, so ShortcutAction.parse can recover the device and operation from a shortcut
 * or from the launch intent extra. hasShortcuts publishes the given list on the computation
 * scheduler and emits whether the add succeeded.
 */
package app.shortcut

import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.content.pm.addCapabilityBinding
import androidx.core.graphics.drawable.IconCompat
import com.dorrinia.android.robohome.BaseApplication
import com.dorrinia.android.robohome.views.launch.LaunchActivity
import io.reactivex.Observable

object ShortcutManager {

    private fun toShortcutInfo(action: ShortcutAction): ShortcutInfoCompat {
        val start = Intent(BaseApplication.globalContext, LaunchActivity::class.java)
        // CLEAR_TASK together with NEW_TASK clears the app's existing task, so LaunchActivity
        // starts as its new root.
        start.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        start.action = Intent.ACTION_VIEW
        // The receiving activity reads this extra to learn which device and operation were chosen.
        start.putExtra("ai.lambot.android.vacuum.shortcuts.intent.extra.key", action.actionId)
        return ShortcutInfoCompat.Builder(BaseApplication.globalContext, action.actionId)
            .setShortLabel(action.label)
            .setLongLabel(action.describe())
            .setRank(action.operation.order)
            .setIcon(
                IconCompat.createWithResource(
                    BaseApplication.globalContext,
                    action.operation.iconRes
                )
            )
            .addCapabilityBinding("actions.intent.OPEN_APP_FEATURE")
            .setIntent(start)
            .build()
    }


    fun buildShortcuts(deviceId: String, deviceName: String): List<ShortcutInfoCompat> {
        val builder: MutableList<ShortcutInfoCompat> = mutableListOf()
        // All four actions share the device's id, so their ids differ only in the operation
        // suffix.
        for (action in listOf<ShortcutAction>(
            ShortcutAction(
                deviceId,
                deviceName,
                ShortcutOperation.RESUME
            ),
            ShortcutAction(
                deviceId,
                deviceName,
                ShortcutOperation.PAUSE
            ),
            ShortcutAction(deviceId, deviceName, ShortcutOperation.STOP),
            ShortcutAction(deviceId, deviceName, ShortcutOperation.START)
        )) {
            val info = toShortcutInfo(action)
            builder.add(info)
        }
        return builder
    }


    fun hasShortcuts(shortcuts: List<ShortcutInfoCompat>): Observable<Boolean> {
        // just() captures the list, and observeOn moves the map step onto the computation
        // scheduler. The stream emits the result of addDynamicShortcuts, which is false when the
        // system rate-limits the update.
        return Observable.just(shortcuts)
            .observeOn(io.reactivex.schedulers.Schedulers.computation())
            .map { checkShortcuts(it) }
    }


    private fun checkShortcuts(shortcuts: List<ShortcutInfoCompat>): Boolean {
        // Adds the shortcuts or replaces existing dynamic shortcuts that have the same ids.
        return ShortcutManagerCompat.addDynamicShortcuts(BaseApplication.globalContext, shortcuts)
    }


    fun listDynamicShortcuts(): List<ShortcutInfoCompat> {
        return ShortcutManagerCompat.getDynamicShortcuts(BaseApplication.globalContext)
    }


    fun removeAllShortcuts() {
        ShortcutManagerCompat.removeAllDynamicShortcuts(BaseApplication.globalContext)
    }
}
