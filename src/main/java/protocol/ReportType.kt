package protocol

/**
 * Reports the robot publishes on device/<id>/app as {"f": value(), "p": payload}. Once parsed each
 * has the EventType of the same name, except HELLO, which is parsed as ROBOT_STATUS.
 */
enum class ReportType(private val value: Int) {
    HELLO(101),
    ROBOT_STATUS(102),
    POSE(103),
    CURRENT_ACTION(104),
    BATTERY_PERCENTAGE(105),
    BATTERY_IS_CHARGING(106),
    DC_IS_CONNECTED(107),
    BOARD_TEMPERATURE(108),
    EXPLORE_MAP(109),
    ENTIRE_EXPLORE_MAP(110),
    SWEEP_MAP(111),
    ENTIRE_SWEEP_MAP(112),
    VIRTUAL_WALLS(113),
    SWEEP_TIME(114),
    SWEEP_AREA(115),
    DOCK_POSE(116),
    ROBOTRACK(117),
    SWEEP_REGION(118),
    SWEEPING_REGION(119),
    WATER_BOX_ON(120),
    SWEEP_FAN_MODE(121),
    MOP_MODE(122),
    SWEEP_MOP_MODE(123),
    SWEEP_DIRECTION(124),
    SWEEP_PARTITION_SIZE(125),
    SMART_PRESSURIZATION(126),
    DRAWING_SWEEP_TRACK(127),
    DYEING_MAP(128),
    SMART_AREA_MODE(129),
    SET_MAP_RESPONSE(130),
    CHILD_SAFETY_LOCK(131),
    SILENCE_MODE(132),
    NETWORK_INFO(133),
    SENSORS_STATUS(134),
    SYSTEM_EVENT(135),
    DEVICE_EVENTS(136),
    GOOGLE_HOME_SERVICE(137),
    FIRMWARE_INFO(140),
    FIRMWARE_PROCESS(141),
    FIRMWARE_UPGRADE_SUCCESS(142),
    DEVICE_VOICE_ID(150),
    VOICE_VOLUME(151),
    VOICE_UPGRADE_PROCESS(152),
    VOICE_UPGRADE_SUCCESS(153);

    fun value(): Int = value

    companion object {
        /**
         * Unknown codes give null.
         */
        fun parse(value: Int): ReportType? = values().firstOrNull { it.value == value }
    }
}
