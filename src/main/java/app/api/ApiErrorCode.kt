package app.api

/**
 * Error codes of the cloud API. The HTTP ones carry their status as raw value; the others are the
 * numeric "code" of the error body (or the status the service answers with), so no two constants
 * share a raw value.
 */
enum class ApiErrorCode(val rawValue: Int) {
    BAD_REQUEST(400),
    UNAUTHORIZED(401),
    FORBIDDEN(403),
    NOT_FOUND(404),
    DATA_CONFLICT(409),

    SERVER_INTERNAL_ERROR(500),
    SERVER_NOT_IMPLEMENTED(501),
    SERVER_BAD_GETAWAY(502),
    SERVER_UNAVAILABLE(503),
    SERVER_GATEWAY_TIMEOUT(504),
    SERVER_VERSION_NOT_SUPPORT(505),
    SERVER_VARIANT_ALSO_NEGOTIATES(506),
    SERVER_INSUFFICIENT_STORAGE(507),
    SERVER_LOOP_DETECTED(508),
    SERVER_NOT_EXTENDED(510),
    SERVER_AUTHENTICATION_REQUIRED(511),

    INVALID_REFRESH_TOKEN(460),
    INVALID_USER_ID(461),
    NO_LOGIN_INFO(462),
    INVALID_PASSWORD(463),
    ACCOUNT_DISABLED(464),
    ACCOUNT_NOT_EXISTS(465),
    USER_NOT_FOUND(466),
    ACCOUNT_ALREADY_EXISTS(467),
    INVALID_PIN(468),
    FAILED_TO_SEND_SMS(469),
    VERIFY_SEND_MOST(470),
    INVALID_FAILED_OR_ARGUMENT(471),
    INVALID_INVITEE(472),
    TRIAL_NOT_ALLOWED_AT_CURRENT_TIME(473),
    SCHEDULED_TASK_UPDATE_CONFLICT(474),
    SCHEDULED_TASK_NOT_FOUND(475),
    DEVICE_INFO_INSUFFICIENT(476),
    DEVICE_ACCESS_DENIED(477),
    DEVICE_UPDATE_CONFLICT(478),

    UNKNOWN_ERROR(-1);

    companion object {
        /**
         * Null when no constant has this raw value.
         */
        fun fromRawValue(rawValue: Int): ApiErrorCode? {
            return values().firstOrNull { it.rawValue == rawValue }
        }
    }
}
