/*
 * Converts a VersionConfigMoshi to and from a flat JSON object of 25 string-valued keys using
 * Moshi. Reading matches each key against a fixed option table, parses the value with one shared
 * String adapter into a local slot, and builds the object only after the closing brace, once every
 * slot is filled. Writing emits the same 25 keys in the same order, so fromJson can read back all
 * of toJson's output. Apart from the option table and the String adapter, both set at
 * construction, the adapter keeps no state between calls.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * The Moshi instance is used only to look up the String adapter and is not kept as a property.
 */
class VersionConfigMoshiJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<VersionConfigMoshi>() {
  /**
   * A name's position in this list is the index selectName returns, and fromJson's when branches
   * depend on it: "lambot_minium_firmware" is 0 and "edge_sweep_cn" is 24. Inserting or reordering
   * a name shifts every later branch, so the list and the branch numbers must change together.
   * Matching is exact, so a key that differs only in case, such as "Edge_Sweep_CN", gets -1 and is
   * skipped.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("lambot_minium_firmware",
      "ble_set_time_version", "drawing_sweep_version", "device_voice_version", "clear_map_version",
      "sweep_direction_version", "load_map_version", "firmware_success_version",
      "region_schedule_version", "smart_sweep_schedule_version", "adaptive_floor_detection",
      "device_voice_volume_and_sweep_partition", "ble_read_wifi_list_version",
      "smart_partition_version", "mop_forbidden_version", "mop_water_control_version",
      "smart_area_property_version", "google_home_support", "ble_set_country", "endpoint_setting",
      "time_zone_setting", "auto_explore_eu", "edge_sweep_eu", "auto_explore_cn", "edge_sweep_cn")

  /**
   * This adapter is looked up once with no qualifier annotations and reused for all 25 fields, so
   * every value is read and written as a plain JSON string. Reading goes through nextString, which
   * also accepts a JSON number as its text, so 3 becomes "3"; a boolean, array or object value
   * makes the read throw.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "lambotMiniumFirmware")

  /**
   * Keys may come in any order. A repeated key overwrites its earlier value, so
   * {"clear_map_version":"1","clear_map_version":"2"} yields "2". The method throws
   * JsonDataException when a known key holds null or when any of the 25 keys is absent.
   */
  override fun fromJson(reader: JsonReader): VersionConfigMoshi {
    // Each slot starts as null, meaning "not seen yet". A slot that was seen can never be null,
    // because the branch throws first, so a null after the loop always means the key was missing.
    var lambotMiniumFirmware: String? = null
    var bleSetTimeVersion: String? = null
    var drawingSweepVersion: String? = null
    var deviceVoiceVersion: String? = null
    var clearMapVersion: String? = null
    var sweepDirectionVersion: String? = null
    var loadMapVersion: String? = null
    var firmwareSuccessVersion: String? = null
    var regionScheduleVersion: String? = null
    var smartSweepRegionVersion: String? = null
    var adaptiveFloorDetection: String? = null
    var deviceVoiceVolumeAndSweepPartition: String? = null
    var bleReadWifiListVersion: String? = null
    var smartPartitionVersion: String? = null
    var mopForbiddenVersion: String? = null
    var mopWaterControlVersion: String? = null
    var smartAreaPropertyVersion: String? = null
    var googleHomeSupportVersion: String? = null
    var bleSetCountryVersion: String? = null
    var endpointSettingVersion: String? = null
    var timezoneSettingVersion: String? = null
    var autoExploreVersionEU: String? = null
    var edgeSweepVersionEU: String? = null
    var autoExploreVersionCN: String? = null
    var edgeSweepVersionCN: String? = null
    // beginObject throws if the next token does not start an object, such as a top-level array or
    // string. A JSON null also fails here, because this adapter has no null branch.
    reader.beginObject()
    // hasNext turns false at the closing brace. For an empty object {}, all 25 slots stay null and
    // the method fails after the loop.
    while (reader.hasNext()) {
      // When the key is in options, selectName consumes it and returns its index. For any other
      // key it returns -1 without consuming the name, which is why the -1 branch must skip the
      // name before skipping the value.
      when (reader.selectName(options)) {
        // An explicit JSON null makes stringAdapter return null, and the elvis then throws with a
        // message naming both the Kotlin property and the JSON key. The other 24 branches follow
        // the same pattern.
        0 -> {
          lambotMiniumFirmware = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("lambotMiniumFirmware", "lambot_minium_firmware", reader)
        }
        1 -> {
          bleSetTimeVersion = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("bleSetTimeVersion", "ble_set_time_version", reader)
        }
        2 -> {
          drawingSweepVersion = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("drawingSweepVersion", "drawing_sweep_version", reader)
        }
        3 -> {
          deviceVoiceVersion = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("deviceVoiceVersion", "device_voice_version", reader)
        }
        4 -> {
          clearMapVersion = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("clearMapVersion", "clear_map_version", reader)
        }
        5 -> {
          sweepDirectionVersion = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("sweepDirectionVersion", "sweep_direction_version", reader)
        }
        6 -> {
          loadMapVersion = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("loadMapVersion", "load_map_version", reader)
        }
        7 -> {
          firmwareSuccessVersion = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("firmwareSuccessVersion", "firmware_success_version", reader)
        }
        8 -> {
          regionScheduleVersion = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("regionScheduleVersion", "region_schedule_version", reader)
        }
        9 -> {
          // The JSON key "smart_sweep_schedule_version" fills smartSweepRegionVersion, and the two
          // names differ. Renaming either side means changing this branch, the option table, the
          // constructor call and the matching write in toJson.
          smartSweepRegionVersion = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("smartSweepRegionVersion", "smart_sweep_schedule_version", reader)
        }
        10 -> {
          adaptiveFloorDetection = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("adaptiveFloorDetection", "adaptive_floor_detection", reader)
        }
        11 -> {
          deviceVoiceVolumeAndSweepPartition = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("deviceVoiceVolumeAndSweepPartition",
                  "device_voice_volume_and_sweep_partition", reader)
        }
        12 -> {
          bleReadWifiListVersion = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("bleReadWifiListVersion", "ble_read_wifi_list_version", reader)
        }
        13 -> {
          smartPartitionVersion = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("smartPartitionVersion", "smart_partition_version", reader)
        }
        14 -> {
          mopForbiddenVersion = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("mopForbiddenVersion", "mop_forbidden_version", reader)
        }
        15 -> {
          mopWaterControlVersion = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("mopWaterControlVersion", "mop_water_control_version", reader)
        }
        16 -> {
          smartAreaPropertyVersion = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("smartAreaPropertyVersion", "smart_area_property_version", reader)
        }
        17 -> {
          googleHomeSupportVersion = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("googleHomeSupportVersion", "google_home_support", reader)
        }
        18 -> {
          bleSetCountryVersion = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("bleSetCountryVersion", "ble_set_country", reader)
        }
        19 -> {
          endpointSettingVersion = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("endpointSettingVersion", "endpoint_setting", reader)
        }
        20 -> {
          timezoneSettingVersion = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("timezoneSettingVersion", "time_zone_setting", reader)
        }
        21 -> {
          autoExploreVersionEU = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("autoExploreVersionEU", "auto_explore_eu", reader)
        }
        22 -> {
          edgeSweepVersionEU = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("edgeSweepVersionEU", "edge_sweep_eu", reader)
        }
        23 -> {
          autoExploreVersionCN = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("autoExploreVersionCN", "auto_explore_cn", reader)
        }
        24 -> {
          edgeSweepVersionCN = stringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("edgeSweepVersionCN", "edge_sweep_cn", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue discards the whole value, including nested objects or arrays, so an unknown
          // key of any shape is ignored.
          reader.skipValue()
        }
      }
    }
    // endObject consumes the closing brace, so the caller's reader is left positioned after this
    // object rather than inside it.
    reader.endObject()
    // Arguments are evaluated in order, so when several keys are missing the exception names the
    // first one in this list. For {} that is "lambotMiniumFirmware" / "lambot_minium_firmware".
    return VersionConfigMoshi(
        lambotMiniumFirmware = lambotMiniumFirmware ?: throw
            Util.missingProperty("lambotMiniumFirmware", "lambot_minium_firmware", reader),
        bleSetTimeVersion = bleSetTimeVersion ?: throw
            Util.missingProperty("bleSetTimeVersion", "ble_set_time_version", reader),
        drawingSweepVersion = drawingSweepVersion ?: throw
            Util.missingProperty("drawingSweepVersion", "drawing_sweep_version", reader),
        deviceVoiceVersion = deviceVoiceVersion ?: throw
            Util.missingProperty("deviceVoiceVersion", "device_voice_version", reader),
        clearMapVersion = clearMapVersion ?: throw
            Util.missingProperty("clearMapVersion", "clear_map_version", reader),
        sweepDirectionVersion = sweepDirectionVersion ?: throw
            Util.missingProperty("sweepDirectionVersion", "sweep_direction_version", reader),
        loadMapVersion = loadMapVersion ?: throw
            Util.missingProperty("loadMapVersion", "load_map_version", reader),
        firmwareSuccessVersion = firmwareSuccessVersion ?: throw
            Util.missingProperty("firmwareSuccessVersion", "firmware_success_version", reader),
        regionScheduleVersion = regionScheduleVersion ?: throw
            Util.missingProperty("regionScheduleVersion", "region_schedule_version", reader),
        smartSweepRegionVersion = smartSweepRegionVersion ?: throw
            Util.missingProperty("smartSweepRegionVersion", "smart_sweep_schedule_version", reader),
        adaptiveFloorDetection = adaptiveFloorDetection ?: throw
            Util.missingProperty("adaptiveFloorDetection", "adaptive_floor_detection", reader),
        deviceVoiceVolumeAndSweepPartition = deviceVoiceVolumeAndSweepPartition ?: throw
            Util.missingProperty("deviceVoiceVolumeAndSweepPartition",
                "device_voice_volume_and_sweep_partition", reader),
        bleReadWifiListVersion = bleReadWifiListVersion ?: throw
            Util.missingProperty("bleReadWifiListVersion", "ble_read_wifi_list_version", reader),
        smartPartitionVersion = smartPartitionVersion ?: throw
            Util.missingProperty("smartPartitionVersion", "smart_partition_version", reader),
        mopForbiddenVersion = mopForbiddenVersion ?: throw
            Util.missingProperty("mopForbiddenVersion", "mop_forbidden_version", reader),
        mopWaterControlVersion = mopWaterControlVersion ?: throw
            Util.missingProperty("mopWaterControlVersion", "mop_water_control_version", reader),
        smartAreaPropertyVersion = smartAreaPropertyVersion ?: throw
            Util.missingProperty("smartAreaPropertyVersion", "smart_area_property_version", reader),
        googleHomeSupportVersion = googleHomeSupportVersion ?: throw
            Util.missingProperty("googleHomeSupportVersion", "google_home_support", reader),
        bleSetCountryVersion = bleSetCountryVersion ?: throw
            Util.missingProperty("bleSetCountryVersion", "ble_set_country", reader),
        endpointSettingVersion = endpointSettingVersion ?: throw
            Util.missingProperty("endpointSettingVersion", "endpoint_setting", reader),
        timezoneSettingVersion = timezoneSettingVersion ?: throw
            Util.missingProperty("timezoneSettingVersion", "time_zone_setting", reader),
        autoExploreVersionEU = autoExploreVersionEU ?: throw
            Util.missingProperty("autoExploreVersionEU", "auto_explore_eu", reader),
        edgeSweepVersionEU = edgeSweepVersionEU ?: throw
            Util.missingProperty("edgeSweepVersionEU", "edge_sweep_eu", reader),
        autoExploreVersionCN = autoExploreVersionCN ?: throw
            Util.missingProperty("autoExploreVersionCN", "auto_explore_cn", reader),
        edgeSweepVersionCN = edgeSweepVersionCN ?: throw
            Util.missingProperty("edgeSweepVersionCN", "edge_sweep_cn", reader)
    )
  }

  /**
   * Every field is written unconditionally in the same order as options, so the output always
   * holds exactly these 25 keys and no key that fromJson cannot map.
   */
  override fun toJson(writer: JsonWriter, value_: VersionConfigMoshi?) {
    // A null value is refused rather than written as JSON null. Callers that need nulls wrap this
    // adapter with nullSafe(), which handles null before this method is reached.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // Each value must follow its name. Writing a value inside an object with no pending name makes
    // the writer throw, so the name and toJson calls must stay paired in this order.
    writer.name("lambot_minium_firmware")
    stringAdapter.toJson(writer, value_.lambotMiniumFirmware)
    writer.name("ble_set_time_version")
    stringAdapter.toJson(writer, value_.bleSetTimeVersion)
    writer.name("drawing_sweep_version")
    stringAdapter.toJson(writer, value_.drawingSweepVersion)
    writer.name("device_voice_version")
    stringAdapter.toJson(writer, value_.deviceVoiceVersion)
    writer.name("clear_map_version")
    stringAdapter.toJson(writer, value_.clearMapVersion)
    writer.name("sweep_direction_version")
    stringAdapter.toJson(writer, value_.sweepDirectionVersion)
    writer.name("load_map_version")
    stringAdapter.toJson(writer, value_.loadMapVersion)
    writer.name("firmware_success_version")
    stringAdapter.toJson(writer, value_.firmwareSuccessVersion)
    writer.name("region_schedule_version")
    stringAdapter.toJson(writer, value_.regionScheduleVersion)
    // smartSweepRegionVersion is written under "smart_sweep_schedule_version", the same mapping as
    // branch 9 in fromJson.
    writer.name("smart_sweep_schedule_version")
    stringAdapter.toJson(writer, value_.smartSweepRegionVersion)
    writer.name("adaptive_floor_detection")
    stringAdapter.toJson(writer, value_.adaptiveFloorDetection)
    writer.name("device_voice_volume_and_sweep_partition")
    stringAdapter.toJson(writer, value_.deviceVoiceVolumeAndSweepPartition)
    writer.name("ble_read_wifi_list_version")
    stringAdapter.toJson(writer, value_.bleReadWifiListVersion)
    writer.name("smart_partition_version")
    stringAdapter.toJson(writer, value_.smartPartitionVersion)
    writer.name("mop_forbidden_version")
    stringAdapter.toJson(writer, value_.mopForbiddenVersion)
    writer.name("mop_water_control_version")
    stringAdapter.toJson(writer, value_.mopWaterControlVersion)
    writer.name("smart_area_property_version")
    stringAdapter.toJson(writer, value_.smartAreaPropertyVersion)
    writer.name("google_home_support")
    stringAdapter.toJson(writer, value_.googleHomeSupportVersion)
    writer.name("ble_set_country")
    stringAdapter.toJson(writer, value_.bleSetCountryVersion)
    writer.name("endpoint_setting")
    stringAdapter.toJson(writer, value_.endpointSettingVersion)
    writer.name("time_zone_setting")
    stringAdapter.toJson(writer, value_.timezoneSettingVersion)
    writer.name("auto_explore_eu")
    stringAdapter.toJson(writer, value_.autoExploreVersionEU)
    writer.name("edge_sweep_eu")
    stringAdapter.toJson(writer, value_.edgeSweepVersionEU)
    writer.name("auto_explore_cn")
    stringAdapter.toJson(writer, value_.autoExploreVersionCN)
    writer.name("edge_sweep_cn")
    stringAdapter.toJson(writer, value_.edgeSweepVersionCN)
    writer.endObject()
  }

  /**
   * The capacity of 40 equals the length of the result "GeneratedJsonAdapter(VersionConfigMoshi)",
   * which is 21 + 18 + 1 characters, so the builder never has to grow.
   */
  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("VersionConfigMoshi").append(')')
    }
}
