/*
 * Maps dotted string event keys to enum constants, each of which carries its raw key. Keep
 * preserves the enum when code is shrunk. fromRawValue scans the constants in declaration order
 * and returns the first exact, case-sensitive match, or null for a string that matches none.
 */
package com.dorrinia.android.common_models

import androidx.annotation.Keep

@Keep
enum class NotificationSystemEventKey(val rawValue: String) {
    RELOCALIZATION_FAILED("device.relocalization.fail"),

    VACUUM_ERROR("device.vacuum.error"),

    DUSTBOX_ERROR("device.dustbox.error"),

    BACK_HOME_ERROR("device.backhomeaction.error"),

    LIDAR_ERROR("device.lidar.error"),

    SCHEDULED_TASK_TRIGGERED("device.scheduledtask.triggered"),

    SIDE_BRUSH_ERROR("device.sidebrush.error"),

    ROLLING_BRUSH_ERROR("device.rollingbrush.error"),

    BUMPER_ERROR("device.bumper.error"),

    WALL_SENSOR_ERROR("device.wallsensor.error"),

    CLIFF_ERROR("device.cliff.error"),

    ALIGN_REFRESH("device.cliff.error"),

    MOTION_JAM("device.motion.jam"),

    WATERBOX_LOW("device.waterbox.low"),

    BROADCAST("sys.broadcast.notifi"),

    TOTAL_DISTANCE("device.distance.total"),

    TOTAL_RUNTIME("device.runtime.total"),

    BOOTED("device.booted"),

    UPDATE_START("device.update.start"),

    BATTERY_PERCENT("device.battery.percent"),

    CHARGING_START("device.charging.start"),

    CHARGING_END("device.charging.end"),

    DOCK_ON("device.dock.on"),

    DOCK_OFF("device.dock.off"),

    PLUG_ON("device.plug.on"),

    PLUG_OFF("device.plug.off"),

    CHIP_TEMPERATURE("device.chip.temperature"),

    LIDAR_CHECK("device.lidar.check");

    companion object {
        /**
         * Cached once, because values() builds a fresh array on every call.
         */
        private val values = NotificationSystemEventKey.values()

        fun fromRawValue(value: String): NotificationSystemEventKey? {
            for (type in values) {
                if (type.rawValue == value) {
                    return type
                }
            }

            return null
        }
    }
}
