/*
 * Converts between a JSON object holding nineteen string-valued snake_case keys and a
 * VersionConfigMoshi. Reading matches each key against a fixed name table and keeps its value in a
 * local variable. After the object closes, those locals go into the constructor in order. Writing
 * emits the same nineteen keys in that same order. One shared String adapter does every value
 * conversion in both directions, and every field is required and non-null on the way in.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class VersionConfigMoshiJsonAdapter(
    moshi: Moshi
) : JsonAdapter<VersionConfigMoshi>() {
    /**
     * selectName returns a key's position in this list, and the when branches in fromJson are
     * keyed by those positions. Reordering, inserting or removing a name here without renumbering
     * the branches would silently store values in the wrong properties. For example,
     * "clear_map_version" is index 4 and so lands in clearMapVersion.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "lambot_minium_firmware", "ble_set_time_version", "drawing_sweep_version",
        "device_voice_version", "clear_map_version", "sweep_direction_version",
        "load_map_version", "firmware_success_version", "region_schedule_version",
        "smart_sweep_schedule_version", "adaptive_floor_detection",
        "device_voice_volume_and_sweep_partition", "ble_read_wifi_list_version",
        "smart_partition_version", "mop_forbidden_version", "mop_water_control_version",
        "smart_area_property_version", "google_home_support", "ble_set_country"
    )

    /**
     * One adapter serves all nineteen properties, since every one is a String. The property name
     * passed here is only the name Moshi may use when reporting problems, so it does not tie the
     * adapter to that one field.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "lambotMiniumFirmware")

    /**
     * Each local starts as null and becomes non-null only when its key is read with a non-null
     * value. After the loop, a null local therefore means the key never appeared. The method
     * either returns a fully populated object or throws JsonDataException.
     */
    override fun fromJson(reader: JsonReader): VersionConfigMoshi {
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

        reader.beginObject()
        // Keys may come in any order, and a repeated key simply overwrites the earlier value, so
        // {"load_map_version":"1","load_map_version":"2"} keeps "2".
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null makes the string adapter return null, which fails at once. So
                // {"lambot_minium_firmware":null} throws an error that names both the Kotlin
                // property and the JSON key, along with the reader's path.
                0 -> lambotMiniumFirmware = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("lambotMiniumFirmware", "lambot_minium_firmware", reader)
                1 -> bleSetTimeVersion = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("bleSetTimeVersion", "ble_set_time_version", reader)
                2 -> drawingSweepVersion = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("drawingSweepVersion", "drawing_sweep_version", reader)
                3 -> deviceVoiceVersion = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("deviceVoiceVersion", "device_voice_version", reader)
                4 -> clearMapVersion = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("clearMapVersion", "clear_map_version", reader)
                5 -> sweepDirectionVersion = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("sweepDirectionVersion", "sweep_direction_version", reader)
                6 -> loadMapVersion = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("loadMapVersion", "load_map_version", reader)
                7 -> firmwareSuccessVersion = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("firmwareSuccessVersion", "firmware_success_version", reader)
                8 -> regionScheduleVersion = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("regionScheduleVersion", "region_schedule_version", reader)
                9 -> smartSweepRegionVersion = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("smartSweepRegionVersion", "smart_sweep_schedule_version", reader)
                10 -> adaptiveFloorDetection = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("adaptiveFloorDetection", "adaptive_floor_detection", reader)
                11 -> deviceVoiceVolumeAndSweepPartition = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull(
                        "deviceVoiceVolumeAndSweepPartition",
                        "device_voice_volume_and_sweep_partition",
                        reader
                    )
                12 -> bleReadWifiListVersion = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("bleReadWifiListVersion", "ble_read_wifi_list_version", reader)
                13 -> smartPartitionVersion = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("smartPartitionVersion", "smart_partition_version", reader)
                14 -> mopForbiddenVersion = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("mopForbiddenVersion", "mop_forbidden_version", reader)
                15 -> mopWaterControlVersion = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("mopWaterControlVersion", "mop_water_control_version", reader)
                16 -> smartAreaPropertyVersion = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("smartAreaPropertyVersion", "smart_area_property_version", reader)
                // The key google_home_support feeds googleHomeSupportVersion, and toJson writes it
                // back under the same key.
                17 -> googleHomeSupportVersion = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("googleHomeSupportVersion", "google_home_support", reader)
                18 -> bleSetCountryVersion = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("bleSetCountryVersion", "ble_set_country", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The name must be consumed first, because selectName returned -1 without
                    // advancing past it. skipValue then discards the whole value, including any
                    // nested object or array, so unknown keys never fail the parse.
                    reader.skipValue()
                }
            }
        }
        // endObject runs only after hasNext reports no more names, so the closing brace is the
        // next token.
        reader.endObject()

        // The arguments are positional, so their order must stay aligned with the constructor's
        // parameter order. The missing-key checks run only after the whole object has been read.
        // So an empty {} fails on lambot_minium_firmware, the first argument, and an object
        // lacking only ble_set_country fails on the last one.
        return VersionConfigMoshi(
            lambotMiniumFirmware ?: throw Util.missingProperty("lambotMiniumFirmware", "lambot_minium_firmware", reader),
            bleSetTimeVersion ?: throw Util.missingProperty("bleSetTimeVersion", "ble_set_time_version", reader),
            drawingSweepVersion ?: throw Util.missingProperty("drawingSweepVersion", "drawing_sweep_version", reader),
            deviceVoiceVersion ?: throw Util.missingProperty("deviceVoiceVersion", "device_voice_version", reader),
            clearMapVersion ?: throw Util.missingProperty("clearMapVersion", "clear_map_version", reader),
            sweepDirectionVersion ?: throw Util.missingProperty("sweepDirectionVersion", "sweep_direction_version", reader),
            loadMapVersion ?: throw Util.missingProperty("loadMapVersion", "load_map_version", reader),
            firmwareSuccessVersion ?: throw Util.missingProperty("firmwareSuccessVersion", "firmware_success_version", reader),
            regionScheduleVersion ?: throw Util.missingProperty("regionScheduleVersion", "region_schedule_version", reader),
            smartSweepRegionVersion ?: throw Util.missingProperty("smartSweepRegionVersion", "smart_sweep_schedule_version", reader),
            adaptiveFloorDetection ?: throw Util.missingProperty("adaptiveFloorDetection", "adaptive_floor_detection", reader),
            deviceVoiceVolumeAndSweepPartition ?: throw Util.missingProperty(
                "deviceVoiceVolumeAndSweepPartition",
                "device_voice_volume_and_sweep_partition",
                reader
            ),
            bleReadWifiListVersion ?: throw Util.missingProperty("bleReadWifiListVersion", "ble_read_wifi_list_version", reader),
            smartPartitionVersion ?: throw Util.missingProperty("smartPartitionVersion", "smart_partition_version", reader),
            mopForbiddenVersion ?: throw Util.missingProperty("mopForbiddenVersion", "mop_forbidden_version", reader),
            mopWaterControlVersion ?: throw Util.missingProperty("mopWaterControlVersion", "mop_water_control_version", reader),
            smartAreaPropertyVersion ?: throw Util.missingProperty("smartAreaPropertyVersion", "smart_area_property_version", reader),
            googleHomeSupportVersion ?: throw Util.missingProperty("googleHomeSupportVersion", "google_home_support", reader),
            bleSetCountryVersion ?: throw Util.missingProperty("bleSetCountryVersion", "ble_set_country", reader)
        )
    }

    /**
     * Unlike fromJson, this side has no missing or null cases per property, because
     * VersionConfigMoshi's values are passed straight to the string adapter. Only a null top-level
     * value is refused here.
     */
    override fun toJson(writer: JsonWriter, value: VersionConfigMoshi?) {
        if (value == null) {
            throw NullPointerException(
                "value was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        // Keys are written in the same order as the options table. Output from this method
        // therefore reads back through fromJson with every property restored to the same value.
        writer.beginObject()
        writer.name("lambot_minium_firmware")
        stringAdapter.toJson(writer, value.lambotMiniumFirmware)
        writer.name("ble_set_time_version")
        stringAdapter.toJson(writer, value.bleSetTimeVersion)
        writer.name("drawing_sweep_version")
        stringAdapter.toJson(writer, value.drawingSweepVersion)
        writer.name("device_voice_version")
        stringAdapter.toJson(writer, value.deviceVoiceVersion)
        writer.name("clear_map_version")
        stringAdapter.toJson(writer, value.clearMapVersion)
        writer.name("sweep_direction_version")
        stringAdapter.toJson(writer, value.sweepDirectionVersion)
        writer.name("load_map_version")
        stringAdapter.toJson(writer, value.loadMapVersion)
        writer.name("firmware_success_version")
        stringAdapter.toJson(writer, value.firmwareSuccessVersion)
        writer.name("region_schedule_version")
        stringAdapter.toJson(writer, value.regionScheduleVersion)
        writer.name("smart_sweep_schedule_version")
        // smartSweepRegionVersion is written under smart_sweep_schedule_version, mirroring the
        // name used when reading, so the two sides stay symmetric.
        stringAdapter.toJson(writer, value.smartSweepRegionVersion)
        writer.name("adaptive_floor_detection")
        stringAdapter.toJson(writer, value.adaptiveFloorDetection)
        writer.name("device_voice_volume_and_sweep_partition")
        stringAdapter.toJson(writer, value.deviceVoiceVolumeAndSweepPartition)
        writer.name("ble_read_wifi_list_version")
        stringAdapter.toJson(writer, value.bleReadWifiListVersion)
        writer.name("smart_partition_version")
        stringAdapter.toJson(writer, value.smartPartitionVersion)
        writer.name("mop_forbidden_version")
        stringAdapter.toJson(writer, value.mopForbiddenVersion)
        writer.name("mop_water_control_version")
        stringAdapter.toJson(writer, value.mopWaterControlVersion)
        writer.name("smart_area_property_version")
        stringAdapter.toJson(writer, value.smartAreaPropertyVersion)
        writer.name("google_home_support")
        stringAdapter.toJson(writer, value.googleHomeSupportVersion)
        writer.name("ble_set_country")
        stringAdapter.toJson(writer, value.bleSetCountryVersion)
        // Only known keys are written, so any unknown keys skipped during fromJson do not reappear
        // here.
        writer.endObject()
    }

    /**
     * The result is the fixed text "GeneratedJsonAdapter(VersionConfigMoshi)". The 40 passed to
     * buildString is only the builder's starting capacity and does not limit the length.
     */
    override fun toString(): String {
        return buildString(40) {
            append("GeneratedJsonAdapter(")
            append("VersionConfigMoshi")
            append(')')
        }
    }
}
