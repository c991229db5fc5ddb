package contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

import java.util.LinkedHashMap

/**
 * Requests a set of runtime permissions and reports a map from each permission to whether it was
 * granted. getSynchronousResult answers without a launch when the array is empty or every
 * permission is already granted. Otherwise the caller launches the Intent from createIntent, which
 * carries the names under EXTRA_PERMISSIONS, and parseResult pairs the returned names with their
 * grant codes.
 */
class RequestMultiplePermissions :
    ActivityResultContract<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>() {

    override fun createIntent(
        context: Context,
        input: Array<String>
    ): Intent =
        createIntent(input)

    override fun getSynchronousResult(
        context: Context,
        input: Array<String>
    ): SynchronousResult<Map<String, Boolean>>? {
        if (input.isEmpty()) {
            return SynchronousResult(emptyMap())
        }
        val allGranted = input.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        if (allGranted) {
            // Sizes the map for the 0.75 load factor with a floor of 16. For example, 3 names give
            // 3/0.75+1 = 5, raised to 16, and 20 names give 27.
            val capacity = (input.size / 0.75f + 1.0f).toInt().coerceAtLeast(16)
            // A LinkedHashMap keeps the request order, and a name listed twice becomes one key.
            val destination = LinkedHashMap<String, Boolean>(capacity)
            for (element in input) {
                destination[element] = true
            }
            return SynchronousResult(destination)
        }
        // If even one permission is missing, null forces a launch that requests the whole array,
        // including the permissions already granted.
        return null
    }

    override fun parseResult(
        resultCode: Int,
        intent: Intent?
    ): Map<String, Boolean> {
        // A cancelled request, or one with missing extras, gives an empty map rather than a map of
        // false values.
        if (resultCode != Activity.RESULT_OK) {
            return emptyMap()
        }
        if (intent == null) return emptyMap()
        val permissions =
            intent.getStringArrayExtra(EXTRA_PERMISSIONS) ?: return emptyMap()
        val grantResults =
            intent.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS) ?: return emptyMap()
        // zip stops at the shorter array, so unmatched names or codes are dropped, and toMap keeps
        // the last result for a repeated name.
        return permissions.zip(grantResults.map { it == PackageManager.PERMISSION_GRANTED })
            .toMap()
    }

    companion object {

        const val ACTION_REQUEST_PERMISSIONS =
            "androidx.activity.result.contract.action.REQUEST_PERMISSIONS"

        const val EXTRA_PERMISSIONS =
            "androidx.activity.result.contract.extra.PERMISSIONS"

        const val EXTRA_PERMISSION_GRANT_RESULTS =
            "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS"

        fun createIntent(permissions: Array<String>): Intent {
            return Intent(ACTION_REQUEST_PERMISSIONS)
                .putExtra(EXTRA_PERMISSIONS, permissions)
        }
    }
}
