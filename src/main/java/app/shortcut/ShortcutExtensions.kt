/*
 * Recovers the action behind a shortcut by parsing its id, and gives null when the id is not in
 * deviceId:OPERATION form.
 */
package app.shortcut

import androidx.core.content.pm.ShortcutInfoCompat

fun ShortcutInfoCompat.toShortcutAction(): ShortcutAction? {
    return ShortcutAction.parse(this.id)
}
