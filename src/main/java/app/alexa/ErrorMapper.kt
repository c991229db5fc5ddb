package app.alexa

import app.api.ApiError
import retrofit2.HttpException

/**
 * Turns a failed request into the app's ApiError. Only HTTP errors carry an error code; any other
 * throwable (timeouts, connection failures, ...) gives null.
 */
object ErrorMapper {

    fun toApiError(throwable: Throwable): ApiError? {
        return if (throwable is HttpException) ApiError(throwable) else null
    }

    fun map(throwable: Throwable): ApiError? = toApiError(throwable)
}
