/*
 * Marks one throwable as suppressed by another: it calls addSuppressed when the SDK level is 19 or
 * higher, or cannot be read, and otherwise falls back to the inherited implementation.
 */
package app.compat

internal open class SuppressionCompat : a8.a_2() {
    override fun a(cause: Throwable, exception: Throwable) {
        if (isAtLeast(19)) {
            cause.addSuppressed(exception)
        } else {
            super.a(cause, exception)
        }
    }

    private fun isAtLeast(level: Int): Boolean {
        // An unknown SDK level counts as new enough, so addSuppressed is tried whenever the level
        // cannot be read.
        return BuildVersion.sdkInt == null || BuildVersion.sdkInt >= level
    }

    // SDK level read by reflection; null when it cannot be read or is not positive.
    private object BuildVersion {
        val sdkInt: Int? = try {
            val buildClass = Class.forName("android.os.Build\$VERSION")
            val sdkIntField = buildClass.getField("SDK_INT").get(null)
            sdkIntField as? Int
        } catch (ex: Throwable) {
            null
        }.let {
            it?.takeIf { sdkInt -> sdkInt > 0 }
        }
    }
}
