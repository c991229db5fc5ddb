/*
 * Lists the four shortcut operations along with the icon and launcher rank for each. fromValue
 * maps an operation's name back to the constant.
 */
package app.shortcut

import com.tesla.android.vacuum.goog.R

enum class ShortcutOperation {
    START,
    STOP,
    PAUSE,
    RESUME;

    val iconRes: Int
        get() = when (this) {
            START -> R.mipmap.activity_google_assistant_start
            STOP -> R.mipmap.activity_google_assistant_stop
            PAUSE -> R.mipmap.activity_google_assistant_pause
            RESUME -> R.mipmap.activity_google_assistant_resume
        }

    /**
     * Used as the shortcut rank, so START is listed first and RESUME last.
     */
    val order: Int
        get() = when (this) {
            START -> 0
            STOP -> 1
            PAUSE -> 2
            RESUME -> 3
        }

    companion object ShortcutOperationFactory {
        /**
         * Compares against toString(), which for these constants is the name. So "PAUSE" matches,
         * while "pause" or an unknown value returns null.
         */
        fun fromValue(value: String): ShortcutOperation? {
            for (op in values()) {
                if (value == op.toString()) {
                    return op
                }
            }
            return null
        }
    }
}
