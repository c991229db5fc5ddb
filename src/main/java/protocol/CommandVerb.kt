package protocol

/**
 * The "command" of a DYEING_MAP request (smart partition), echoed in the DYEING_MAP report that
 * answers it.
 */
enum class CommandVerb(private val value: Int) {
    GET_SMART_SWEEP_INFO(1),
    QUERY_DYEING_MAP_STATE(2),
    ENABLE_DYEING_MAP(3),
    DISABLE_DYEING_MAP(4),
    START_SMART_SWEEP(5),
    CALC_DYEING_MAP(6),
    UPDATE_SMART_DOORS(7),
    REQUIRE_DYEING_MAP_DATA(8),
    QUERY_SMART_DOORS(9);

    fun value(): Int = value

    companion object {
        fun parse(value: Int): CommandVerb? = values().firstOrNull { it.value == value }
    }
}
