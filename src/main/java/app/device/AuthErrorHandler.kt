/*
 * Shows a login-expired warning on the current activity when an API error reports an invalid user
 * ID or refresh token, and ignores all other errors.
 */
package app.device

import activity.ActivityStack
import app.api.ApiError
import app.api.ApiErrorCode

internal object AuthErrorHandler : Function1<Throwable, Unit> {
    override fun invoke(e: Throwable) {
        if (e is ApiError) {
            if (e.code == ApiErrorCode.INVALID_USER_ID || e.code == ApiErrorCode.INVALID_REFRESH_TOKEN) {
                ActivityStack.instance.currentActivityRef?.get()?.showLoginExpiredWarning()
            }
        }
    }
}
