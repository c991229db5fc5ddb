package protocol

/**
 * The "command" of a SET_SMART_AREA_MODE request: read or write the smart areas.
 */
enum class RequestMethod(private val value: Int) {
    GET(0),
    PUT(1);

    fun value(): Int = value

    companion object {
        fun parse(value: Int): RequestMethod? = values().firstOrNull { it.value == value }
    }
}
