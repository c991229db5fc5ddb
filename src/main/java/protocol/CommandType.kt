package protocol

/**
 * Commands the app publishes on device/<id>/robot as {"f": value(), "p": params}. The robot
 * answers most of them with a report (ReportType) on device/<id>/app.
 */
enum class CommandType(private val value: Int) {
    // Link and streaming
    HELLO(1),
    START_MQTT_UPDATE(2),
    ENTIRE_MAP(3),
    ROBO_TRACK(4),

    // Cleaning runs; STOP carries 1 (pause) or 2 (stop)
    SWEEP(10),
    STOP(11),
    GO_HOME(12),
    SWEEP_SPOT(13),
    START_AUTO_EXPLORING(14),
    START_EDGE_SWEEPING(15),
    START_DRAWING_SWEEP(16),
    GET_SWEEP_DRAWING(17),

    // Manual control
    FORWARD(20),
    BACKWARD(21),
    TURN_LEFT(22),
    TURN_RIGHT(23),

    // Cleaning settings
    SET_SWEEP_FAN_MODE(30),
    GET_SWEEP_FAN_MODE(31),
    SET_MOP_MODE(32),
    SET_SWEEP_DIRECTION(33),
    GET_SWEEP_DIRECTION(34),
    SWEEP_PARTITION_SIZE(35),
    GET_SMART_PRESSURIZATION(36),

    // Regions, walls and smart partition
    CREATE_SWEEP_REGION(40),
    UPDATE_SWEEP_REGION(41),
    DELETE_SWEEP_REGION(42),
    GET_SWEEP_REGION(43),
    START_SWEEP_REGION(44),
    GET_SWEEPING_REGION(45),
    UPDATE_VIRTUAL_WALL(46),
    DYEING_MAP(47),
    SET_SMART_AREA_MODE(48),

    // Maps
    SET_MAP(50),
    CLEAR_MAP(51),

    // Device settings
    SET_KID_MODE(60),
    GET_KID_MODE(61),
    SET_DO_NOT_DISTURB(62),
    GET_DO_NOT_DISTURB(63),
    SET_TIMEZONE(64),
    FIND_ME(65),
    SYNC_SCHEDULE_TASK(66),
    NETWORK_INFO(67),
    OPERATE_GOOGLE_HOME(68),

    // Firmware
    FIRMWARE_INFO(70),
    UPDATE_FIRMWARE(71),
    FIRMWARE_PROCESS(72),
    FIRMWARE_UPGRADE_SUCCESS(73),

    // Voice packs
    GET_VOICE_ID(80),
    SET_DEVICE_VOICE(81),
    VOICE_VOLUME(82),
    VOICE_PROCESS(83),
    VOICE_UPGRADE_SUCCESS(84);

    fun value(): Int = value
}
