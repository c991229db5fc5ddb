/*
 * Builds ApiError from HTTP error responses and checks which code each pair of status and body
 * yields.
 */
package app.api

import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

class ApiErrorTest {
    private fun error(status: Int, body: String) = ApiError(HttpException(Response.error<Any>(status, body.toResponseBody())))

    @Test
    fun bodyNarrowsTheStatusToTheServiceCode() {
        // On a 400, an invalid_grant error with "Bad credentials" reads as a wrong password.
        val badPassword = error(400, """{"error":"invalid_grant","error_description":"Bad credentials"}""")
        assertEquals(ApiErrorCode.INVALID_PASSWORD, badPassword.code)
        // The HTTP status is kept apart from the narrowed code.
        assertEquals(400, badPassword.statusCode)
        assertEquals(ApiErrorCode.ACCOUNT_NOT_EXISTS, error(401, """{"error_description":"User not found"}""").code)
        // A numeric "code" that matches a known rawValue wins over the status's own code, and the
        // same holds on the 409 below.
        assertEquals(ApiErrorCode.INVALID_PIN, error(400, """{"code":${ApiErrorCode.INVALID_PIN.rawValue}}""").code)
        val conflict = """{"code":${ApiErrorCode.SCHEDULED_TASK_UPDATE_CONFLICT.rawValue}}"""
        assertEquals(ApiErrorCode.SCHEDULED_TASK_UPDATE_CONFLICT, error(409, conflict).code)
        // A 400 body with nothing recognised falls back to BAD_REQUEST.
        assertEquals(ApiErrorCode.BAD_REQUEST, error(400, """{"message":"something else"}""").code)
    }

    @Test
    fun otherStatusesKeepTheirOwnCode() {
        // An HTML body on a 502 still gives that status's own code.
        assertEquals(ApiErrorCode.SERVER_BAD_GETAWAY, error(502, "<html>Bad Gateway</html>").code)
        // On a 403 even a known body code is ignored.
        assertEquals(ApiErrorCode.FORBIDDEN, error(403, """{"code":${ApiErrorCode.INVALID_PIN.rawValue}}""").code)
        // A status with no code of its own ends as UNKNOWN_ERROR.
        assertEquals(ApiErrorCode.UNKNOWN_ERROR, error(418, "{}").code)
    }
}
