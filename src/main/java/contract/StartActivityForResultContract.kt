package contract

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult

/**
 * Passes the caller's Intent through unchanged and wraps the returned code and data in an
 * ActivityResult without reading them; it has no synchronous shortcut.
 */
class StartActivityForResultContract : ActivityResultContract<Intent, ActivityResult>() {

    override fun createIntent(context: Context, input: Intent) = input

    override fun parseResult(resultCode: Int, intent: Intent?) = ActivityResult(resultCode, intent)

    companion object
}
