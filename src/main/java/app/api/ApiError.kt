/*
 * Turns a Retrofit HttpException into an app-level ErrorCode while keeping the raw HTTP status.
 * All the work happens in init: it reads the status, tries to parse the error body as JSON, and
 * picks a code from the status together with the body's "code", "message", "error" and
 * "error_description" fields. If no body is present, the status itself is the code. If the body is
 * not valid JSON, the status is also used.
 */
package app.api

import app.api.ApiErrorCode as ErrorCode
import org.json.JSONException
import org.json.JSONObject
import retrofit2.HttpException
import timber.log.Timber

/**
 * 网络错误异常
 */
class ApiError(exception: HttpException) : Exception() {

    /**
     * Comes from ErrorCode.fromRawValue on the resolved number, so any number with no matching
     * entry becomes UNKNOWN_ERROR.
     */
    val code: ErrorCode
    /**
     * Always the raw HTTP status, even when code was taken from the body.
     */
    val statusCode: Int

    init {
        val responseCode = exception.code()
        val errorBody = exception.response()?.errorBody()
        // Starts as the HTTP status, so that value is kept when there is no error body.
        var errorCodeResult = responseCode
        if (errorBody != null) {
            try {
                val errorJson = JSONObject(errorBody.string())
                // optInt gives 0 when "code" is absent, but every branch below reassigns
                // errorCodeResult. The body code survives only where a branch tests for it
                // explicitly.
                errorCodeResult = errorJson.optInt("code")
                val type = errorJson.optString("type")
                val message = errorJson.optString("message")
                val errorInfo = errorJson.optString("error")
                val errorDescription = errorJson.optString("error_description")
                // For a 400, the body decides the code. For example, error "invalid_grant" with
                // description "User is disabled" becomes ACCOUNT_DISABLED, while an unrecognised
                // body stays BAD_REQUEST.
                errorCodeResult = if (responseCode == ErrorCode.BAD_REQUEST.rawValue) {
                    if (errorInfo == "invalid_grant" && errorDescription.isNotEmpty()) {
                        when {
                            errorDescription == "Bad credentials" -> ErrorCode.INVALID_PASSWORD.rawValue
                            // A case-insensitive substring match, so a description such as
                            // "Invalid Refresh Token" also maps here.
                            errorDescription.contains("refresh token", ignoreCase = true) -> ErrorCode.INVALID_REFRESH_TOKEN.rawValue
                            errorDescription == "User is disabled" -> ErrorCode.ACCOUNT_DISABLED.rawValue
                            else -> ErrorCode.BAD_REQUEST.rawValue
                        }
                    } else if (message.contains("Failed to send verification code", ignoreCase = true)){
                        ErrorCode.FAILED_TO_SEND_SMS.rawValue
                    } else if (errorCodeResult == ErrorCode.INVALID_PIN.rawValue){
                        ErrorCode.INVALID_PIN.rawValue
                    } else if (errorCodeResult == ErrorCode.INVALID_INVITEE.rawValue){
                        ErrorCode.INVALID_INVITEE.rawValue
                    } else if (message.contains("is not allowed to trial at current time", ignoreCase = true)) {
                        ErrorCode.TRIAL_NOT_ALLOWED_AT_CURRENT_TIME.rawValue
                    } else if (errorCodeResult == ErrorCode.VERIFY_SEND_MOST.rawValue) {
                        ErrorCode.VERIFY_SEND_MOST.rawValue
                    } else {
                        ErrorCode.BAD_REQUEST.rawValue
                    }
                } else if (responseCode == ErrorCode.UNAUTHORIZED.rawValue) {
                    if (errorDescription != null) {
                        // optString gives "" for a missing key, so a 401 with no description falls
                        // to the else case and stays UNAUTHORIZED.
                        when (errorDescription) {
                            "User not found" -> ErrorCode.ACCOUNT_NOT_EXISTS.rawValue
                            "Bad credentials" -> ErrorCode.INVALID_PASSWORD.rawValue
                            else -> ErrorCode.UNAUTHORIZED.rawValue
                        }
                    } else {
                        ErrorCode.UNAUTHORIZED.rawValue
                    }
                } else if (responseCode == ErrorCode.DATA_CONFLICT.rawValue && errorCodeResult == ErrorCode.SCHEDULED_TASK_UPDATE_CONFLICT.rawValue){
                    ErrorCode.SCHEDULED_TASK_UPDATE_CONFLICT.rawValue
                } else {
                    // Any other status ignores the body and uses the HTTP status as the code.
                    responseCode
                }
            } catch (e: JSONException) {
                Timber.d(e)
                // A malformed body is logged and the plain HTTP status is used instead.
                errorCodeResult = responseCode
            }
        }
        statusCode = responseCode
        code = ErrorCode.fromRawValue(errorCodeResult) ?: ErrorCode.UNKNOWN_ERROR
    }

}
