/*
 * Maps robot feature commands to their lowercase string names, and fromValue looks one up by name,
 * returning null when nothing matches.
 */
package app.device

import java.util.Locale

enum class RobotCommand(val value: String) {
  SPOT_CLEAN("spot_clean"),
  VIRTUAL_WALL("virtual_wall"),
  FORBIDDEN_AREA("forbidden_area"),
  SWEEP_AREA("sweep_area"),
  DRAW_SWEEP("draw_sweep"),
  FAN_MODE("fan_mode"),
  SWEEP_DIRECTION("sweep_direction"),
  LOAD_MAP("load_map"),
  SCHEDULE_CLEAN("schedule_clean"),
  DO_NOT_DISTURB("do_not_disturb"),
  KID_MODE("kid_mode"),
  CARPET_BOOST("carpet_boost"),
  CLEAN_PARTITION("clean_partition"),
  CLEAR_MAP("clear_map"),
  VOICE_CHANGE("voice_change"),
  VOICE_VOLUME("voice_volume"),
  WATER_BOX_1("water_box_1"),
  WATER_BOX_2("water_box_2"),
  SMART_PARTITION("smart_partition"),
  SUPPORT_5G_WIFI("support_5g_wifi"),
  GOOGLE_HOME("google_home"),
  AUTO_EXPLORE("auto_explore"),
  EDGE_SWEEP("edge_sweep");

  companion object {
    fun fromValue(value: String): RobotCommand? {
      // Both sides are lowercased with the default locale, so "Fan_Mode" matches FAN_MODE, while a
      // name outside the list gives null.
      return values().firstOrNull { it.value.lowercase(Locale.getDefault()) == value.lowercase(Locale.getDefault()) }
    }
  }
}
