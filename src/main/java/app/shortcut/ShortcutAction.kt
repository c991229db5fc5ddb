/*
 * Pairs a device id with a shortcut operation. From that pair it derives the "deviceId:OPERATION"
 * id used to identify shortcuts, a short label and a description in the app language. parse turns
 * an id back into an action without a device name.
 */
package app.shortcut

import app.config.LanguageManager
import com.dorrinia.android.robohome.BaseApplication

data class ShortcutAction(
    val deviceId: String,
    private val deviceName: String?,
    val operation: ShortcutOperation,
) {
    /**
     * For example, a 36-character device id with STOP gives "<id>:STOP", which parse splits back
     * into the same id and STOP.
     */
    val actionId: String = "$deviceId:$operation"
    /**
     * A null deviceName is printed as the text "null", as happens for actions built by parse.
     */
    val label: String = "$operation $deviceName"


    fun describe(): String {
        val appLanguage = LanguageManager.getInstance(BaseApplication.globalContext).language
        return when (appLanguage) {
            LanguageManager.Language.ITALIAN -> "Configura $deviceName per $operation"
            LanguageManager.Language.GERMAN -> "$deviceName führt $operation aus"
            LanguageManager.Language.SPANISH -> "Configurar  $deviceName para $operation"
            LanguageManager.Language.CHINESE -> "${operation}${deviceName}的清扫"
            LanguageManager.Language.FRENCH -> "Configurer $deviceName pour $operation"
            else -> "Set $deviceName to $operation"
        }
    }

    companion object ShortcutActionFactory {
        /**
         * Returns null unless the id has exactly one colon, a 36-character device part and an
         * operation part that exactly matches an enum name. For example, "abc:STOP" fails the
         * length check, and "<id>:stop" fails the case-sensitive match.
         */
        fun parse(actionId: String): ShortcutAction? {
            if (!actionId.contains(":")) {
                return null
            }

            val parts = actionId.split(":")
            if (parts.size != 2) {
                return null
            }

            val deviceId = parts[0]
            val opt = parts[1]

            // Device ids are UUID strings
            if (deviceId.length != 36) {
                return null
            }

            return ShortcutAction(deviceId, null, ShortcutOperation.fromValue(opt) ?: return null)
        }

    }
}
