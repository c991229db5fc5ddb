/*
 * Converts between JSON objects and TrialDeviceMoshi for Moshi, reading and writing fifteen
 * snake_case keys. fromJson matches each key to an index through options and decodes its value
 * with one of four delegate adapters, all built once when the adapter is created. Each decoded
 * value is held in a local until the object ends. The instance is then built through a reflected
 * constructor, cached in constructorRef, together with a mask that lets properties fall back to
 * its default when the key is absent. toJson writes every property back under the same keys in a
 * fixed order.
 */
package com.dorrinia.android.common_models

import com.dorrinia.android.common_models.moshi.TrialDeviceMoshi
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class TrialDeviceMoshiJsonAdapter(moshi: Moshi) : JsonAdapter<TrialDeviceMoshi>() {

    /**
     * Key order must match the when branches in fromJson: selectName returns the index of the
     * matched key in this list, or -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("device_id", "device_name", "manufacturer", "manufacturer_id", "model", "model_id", "owner_id", "owner_display_name", "properties", "authorities", "max_trial_users", "current_trial_users", "start_minute_of_day", "end_minute_of_day", "expiration_in_minutes")

    /**
     * One String adapter serves all eight string fields; the third argument only names the
     * property in Moshi's error messages.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "deviceId")

    /**
     * Adapter for primitive int, shared by the seven Int fields.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "manufacturerId")

    private val propertiesAdapter: JsonAdapter<Map<String,String>> = moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, String::class.java), emptySet(), "properties")

    private val authoritiesAdapter: JsonAdapter<List<String>> = moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "authorities")

    /**
     * Cached so the reflective constructor lookup happens on the first fromJson only; volatile
     * makes a stored value visible to other threads, though two concurrent first calls may both do
     * the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<TrialDeviceMoshi>? = null

    override fun toString(): String {
        return StringBuilder(38).append("GeneratedJsonAdapter(").append("TrialDeviceMoshi").append(')').toString()
    }

    override fun fromJson(reader: JsonReader): TrialDeviceMoshi {
        var deviceId: String? = null
        var deviceName: String? = null
        var manufacturer: String? = null
        var manufacturerId: Int? = null
        var model: String? = null
        var modelId: Int? = null
        var ownerId: String? = null
        var ownerNickname: String? = null
        var properties: Map<String,String>? = null
        var authorities: List<String>? = null
        var maxTrialUsers: Int? = null
        var currentTrialUsers: Int? = null
        var startMinuteOfDay: Int? = null
        var endMinuteOfDay: Int? = null
        var expirationInMinutes: Int? = null
        // Passed to the constructor, where a set bit makes it use that parameter's declared
        // default, if it has one; starting at -1 sets every bit, so only a field that clears its
        // bit keeps the decoded value.
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key overwrites the earlier value, since each branch simply reassigns its
            // local.
            when (reader.selectName(options)) {
                -1 -> {
                    // For an unknown key, both the name and the value must be skipped so the
                    // reader lands on the next key.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    // An explicit JSON null for a required key fails here at once, while a key
                    // that never appears fails later through missingProperty.
                    deviceId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceId", "device_id", reader)
                }

                1 -> {
                    deviceName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceName", "device_name", reader)
                }

                2 -> {
                    manufacturer = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("manufacturer", "manufacturer", reader)
                }

                3 -> {
                    manufacturerId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("manufacturerId", "manufacturer_id", reader)
                }

                4 -> {
                    model = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("model", "model", reader)
                }

                5 -> {
                    modelId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("modelId", "model_id", reader)
                }

                6 -> {
                    ownerId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ownerId", "owner_id", reader)
                }

                7 -> {
                    ownerNickname = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ownerNickname", "owner_display_name", reader)
                }

                8 -> {
                    // Unlike every other field, a null result is accepted here and passed on as
                    // null rather than rejected.
                    properties = propertiesAdapter.fromJson(reader)
                    // properties was given, so clear its bit in the defaults mask
                    mask = mask and 4294967039L.toInt()
                }

                9 -> {
                    authorities = authoritiesAdapter.fromJson(reader) ?: throw Util.unexpectedNull("authorities", "authorities", reader)
                }

                10 -> {
                    maxTrialUsers = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("maxTrialUsers", "max_trial_users", reader)
                }

                11 -> {
                    currentTrialUsers = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("currentTrialUsers", "current_trial_users", reader)
                }

                12 -> {
                    startMinuteOfDay = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("startMinuteOfDay", "start_minute_of_day", reader)
                }

                13 -> {
                    endMinuteOfDay = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("endMinuteOfDay", "end_minute_of_day", reader)
                }

                14 -> {
                    expirationInMinutes = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("expirationInMinutes", "expiration_in_minutes", reader)
                }
            }
        }
        reader.endObject()

        // Looks up Kotlin's synthetic defaults constructor: the fifteen property types in order,
        // then the Int mask, then the marker type, whose argument below is null.
        @Suppress("UNCHECKED_CAST")
        val localConstructor = this.constructorRef ?: TrialDeviceMoshi::class.java.getDeclaredConstructor(String::class.java, String::class.java, String::class.java, Int::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType, String::class.java, String::class.java, java.util.Map::class.java, java.util.List::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it

            }
        // Required locals are checked in argument order, so when several keys are missing, the
        // first one in that order is reported. properties goes through unchecked; if its mask bit
        // is still set because the key never appeared, the constructor substitutes its default.
        val localInstance = localConstructor.newInstance(deviceId ?: throw Util.missingProperty("deviceId", "device_id", reader), deviceName ?: throw Util.missingProperty("deviceName", "device_name", reader), manufacturer ?: throw Util.missingProperty("manufacturer", "manufacturer", reader), manufacturerId ?: throw Util.missingProperty("manufacturerId", "manufacturer_id", reader), model ?: throw Util.missingProperty("model", "model", reader), modelId ?: throw Util.missingProperty("modelId", "model_id", reader), ownerId ?: throw Util.missingProperty("ownerId", "owner_id", reader), ownerNickname ?: throw Util.missingProperty("ownerNickname", "owner_display_name", reader), properties, authorities
                ?: throw Util.missingProperty("authorities", "authorities", reader), maxTrialUsers
                ?: throw Util.missingProperty("maxTrialUsers", "max_trial_users", reader), currentTrialUsers
                ?: throw Util.missingProperty("currentTrialUsers", "current_trial_users", reader), startMinuteOfDay
                ?: throw Util.missingProperty("startMinuteOfDay", "start_minute_of_day", reader), endMinuteOfDay
                ?: throw Util.missingProperty("endMinuteOfDay", "end_minute_of_day", reader), expirationInMinutes
                ?: throw Util.missingProperty("expirationInMinutes", "expiration_in_minutes", reader), mask, null)
        return localInstance
    }

    override fun toJson(writer: JsonWriter, value: TrialDeviceMoshi?) {
        if (value == null) {
            // Only non-null values are written; the message points callers to nullSafe() for
            // nullable values.
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        // All fifteen keys, including properties, are written every time, in the same order as
        // options.
        writer.beginObject()
        writer.name("device_id")
        stringAdapter.toJson(writer, value.deviceId)
        writer.name("device_name")
        stringAdapter.toJson(writer, value.deviceName)
        writer.name("manufacturer")
        stringAdapter.toJson(writer, value.manufacturer)
        writer.name("manufacturer_id")
        intAdapter.toJson(writer, value.manufacturerId)
        writer.name("model")
        stringAdapter.toJson(writer, value.model)
        writer.name("model_id")
        intAdapter.toJson(writer, value.modelId)
        writer.name("owner_id")
        stringAdapter.toJson(writer, value.ownerId)
        writer.name("owner_display_name")
        stringAdapter.toJson(writer, value.ownerNickname)
        writer.name("properties")
        propertiesAdapter.toJson(writer, value.properties)
        writer.name("authorities")
        authoritiesAdapter.toJson(writer, value.authorities)
        writer.name("max_trial_users")
        intAdapter.toJson(writer, value.maxTrialUsers)
        writer.name("current_trial_users")
        intAdapter.toJson(writer, value.currentTrialUsers)
        writer.name("start_minute_of_day")
        intAdapter.toJson(writer, value.startMinuteOfDay)
        writer.name("end_minute_of_day")
        intAdapter.toJson(writer, value.endMinuteOfDay)
        writer.name("expiration_in_minutes")
        intAdapter.toJson(writer, value.expirationInMinutes)
        writer.endObject()
    }
}
