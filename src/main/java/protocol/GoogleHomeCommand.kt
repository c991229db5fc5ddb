package protocol

/**
 * The "command" of an OPERATE_GOOGLE_HOME request.
 */
enum class GoogleHomeCommand(private val value: Int) {
    SYNC_GOOGLE_HOME(0),
    ENABLE_GOOGLE_HOME(1),
    DISABLE_GOOGLE_HOME(2);

    fun value(): Int = value
}
