/*
 * Checks that ErrorMapper turns an HTTP failure into an API error code and leaves a non-HTTP
 * failure unmapped.
 */
package app.alexa

import app.api.ApiErrorCode
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response
import java.net.SocketTimeoutException

class ErrorMapperTest {
    @Test
    fun onlyHttpErrorsBecomeApiErrors() {
        val notFound = HttpException(Response.error<Any>(404, "{}".toResponseBody()))
        // A 404 maps to NOT_FOUND even with an empty JSON body.
        assertEquals(ApiErrorCode.NOT_FOUND, ErrorMapper.toApiError(notFound)?.code)
        // A timeout carries no HTTP status, so map yields null.
        assertNull(ErrorMapper.map(SocketTimeoutException()))
    }
}
