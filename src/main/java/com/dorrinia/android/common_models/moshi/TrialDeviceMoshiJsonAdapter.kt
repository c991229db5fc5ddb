/*
 * Converts TrialDeviceMoshi objects to and from JSON objects with snake_case keys, using Moshi's
 * streaming reader and writer. fromJson matches each key against a fixed Options table and fills
 * one local per field. A bitmask records whether the optional properties key appeared, and the
 * object is then built either with the ordinary constructor or, when properties was absent,
 * through a reflectively found defaults constructor cached in a volatile field. toJson writes the
 * fields back in the same key order. The four delegate adapters are obtained once from the Moshi
 * instance at construction and shared by both directions.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class TrialDeviceMoshiJsonAdapter(moshi: Moshi) : JsonAdapter<TrialDeviceMoshi>() {
    /**
     * The position of each name here is the index selectName returns, so the when branches in
     * fromJson depend on this exact order; inserting or reordering a key means renumbering those
     * branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("device_id",
            "device_name", "manufacturer", "manufacturer_id", "model", "model_id", "owner_id",
            "owner_display_name", "properties", "authorities", "max_trial_users",
            "current_trial_users", "start_minute_of_day", "end_minute_of_day",
            "expiration_in_minutes")

    /**
     * One adapter serves every String field, both when reading and when writing.
     */
    private val stringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "deviceId")

    /**
     * Adapter for the primitive Int type, shared by all seven Int fields.
     */
    private val intAdapter: JsonAdapter<Int> =
            moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "manufacturerId")

    /**
     * Properties is the only field allowed to be JSON null; this adapter's result is stored
     * without a null check.
     */
    private val propertiesAdapter: JsonAdapter<Map<String, String>?> = moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, String::class.java), emptySet(), "properties")

    /**
     * Declared for MutableList, which is why toJson converts the authorities value with
     * toMutableList before writing.
     */
    private val authoritiesAdapter: JsonAdapter<MutableList<String>> =
            moshi.adapter(Types.newParameterizedType(MutableList::class.java, String::class.java),
                    emptySet(), "authorities")

    /**
     * Cache for the defaults constructor lookup. Two threads reaching it together may each do the
     * reflective lookup and store the result; both find the same constructor, so the last write
     * wins.
     */
    @Volatile
    private var constructorRef: Constructor<TrialDeviceMoshi>? = null

    /**
     * The capacity 38 is exactly the length of the resulting text: 21 characters for
     * GeneratedJsonAdapter( plus 16 for TrialDeviceMoshi plus 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("TrialDeviceMoshi").append(')')
    }

    override fun fromJson(reader: JsonReader): TrialDeviceMoshi {
        // Each local stays null until its key is read, so after the loop a null means the key
        // never appeared; for properties only, it can also mean the key held an explicit null.
        var deviceId: String? = null
        var deviceName: String? = null
        var manufacturer: String? = null
        var manufacturerId: Int? = null
        var model: String? = null
        var modelId: Int? = null
        var ownerId: String? = null
        var ownerDisplayName: String? = null
        var properties: Map<String, String>? = null
        var authorities: MutableList<String>? = null
        var maxTrialUsers: Int? = null
        var currentTrialUsers: Int? = null
        var startMinuteOfDay: Int? = null
        var endMinuteOfDay: Int? = null
        var expirationInMinutes: Int? = null

        reader.beginObject()
        // Starts with all bits set; bit 8 (0x100) stands for the properties parameter and is
        // cleared once that key is seen, while no other bit is ever changed.
        var mask = -1
        while (reader.hasNext()) {
            // A key that appears twice is simply read again, and its later value overwrites the
            // earlier one.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both name and value must be skipped so the reader moves past the whole
                    // entry, including a nested object or array.
                    reader.skipValue()
                }
                // For every required field, a null result from the adapter fails at once via
                // unexpectedNull, naming the Kotlin property and the JSON key.
                0 -> {
                    deviceId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "deviceId",
                            "device_id", reader)

                }
                1 -> {
                    deviceName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "deviceName",
                            "device_name", reader)
                }
                2 -> {
                    manufacturer = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "manufacturer",
                            "manufacturer", reader)
                }
                3 -> {
                    manufacturerId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "manufacturerId",
                            "manufacturer_id", reader)
                }
                4 -> {
                    model = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("model",
                            "model", reader)
                }
                5 -> {
                    modelId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("modelId",
                            "model_id", reader)
                }
                6 -> {
                    ownerId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ownerId",
                            "owner_id", reader)
                }
                7 -> {
                    // The Kotlin property is ownerNickname, so that name appears in the error
                    // while the JSON key stays owner_display_name.
                    ownerDisplayName =
                            stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                                    "ownerNickname",
                                    "owner_display_name", reader)
                }
                8 -> {
                    properties = propertiesAdapter.fromJson(reader)
                    // Clears bit 8 even when the value read was null, so an explicit null is
                    // passed on as null instead of letting the constructor apply its default.
                    // Example: -1 and 0xFFFFFEFF gives -257, which is -0x101.
                    mask = mask and (0x100).inv()
                }
                9 -> {
                    authorities = authoritiesAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "authorities",
                            "authorities", reader)
                }
                10 -> {
                    maxTrialUsers = intAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("maxTrialUsers", "max_trial_users", reader)
                }
                11 -> {
                    currentTrialUsers = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "currentTrialUsers",
                            "current_trial_users", reader)
                }
                12 -> {
                    startMinuteOfDay = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "startMinuteOfDay",
                            "start_minute_of_day", reader)
                }
                13 -> {
                    endMinuteOfDay = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "endMinuteOfDay",
                            "end_minute_of_day", reader)
                }
                14 -> {
                    expirationInMinutes = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "expirationInMinutes",
                            "expiration_in_minutes", reader)
                }
            }
        }
        reader.endObject()
        // The mask equals -0x101 only when properties was present. Any required field still null
        // here means its key never appeared, and it throws missingProperty.
        if (mask == -0x101) {
            // All parameters present, invoke the constructor.
            return TrialDeviceMoshi(deviceId ?: throw Util.missingProperty("deviceId", "device_id",
                    reader),
                    deviceName ?: throw Util.missingProperty("deviceName", "device_name", reader),
                    manufacturer ?: throw Util.missingProperty("manufacturer", "manufacturer",
                            reader),
                    manufacturerId ?: throw Util.missingProperty("manufacturerId", "manufacturer_id",
                            reader),
                    model ?: throw Util.missingProperty("model", "model", reader),
                    modelId ?: throw Util.missingProperty("modelId", "model_id", reader),
                    ownerId ?: throw Util.missingProperty("ownerId", "owner_id", reader),
                    ownerDisplayName
                        ?: throw Util.missingProperty("ownerNickname", "owner_display_name",
                                reader),
                    properties,
                    authorities ?: throw Util.missingProperty("authorities", "authorities", reader),
                    maxTrialUsers
                        ?: throw Util.missingProperty("maxTrialUsers", "max_trial_users", reader),
                    currentTrialUsers ?: throw Util.missingProperty("currentTrialUsers",
                    "current_trial_users", reader),
                    startMinuteOfDay ?: throw Util.missingProperty("startMinuteOfDay",
                    "start_minute_of_day", reader),
                    endMinuteOfDay
                        ?: throw Util.missingProperty("endMinuteOfDay", "end_minute_of_day",
                                reader),
                    expirationInMinutes ?: throw Util.missingProperty("expirationInMinutes",
                    "expiration_in_minutes", reader))
        }

        // Reflectively invoke the synthetic defaults constructor, caching it after the first lookup.
        val localConstructor: Constructor<TrialDeviceMoshi> = this.constructorRef
                ?: TrialDeviceMoshi::class.java.getDeclaredConstructor(
                *arrayOf(String::class.java, String::class.java, String::class.java,
                Int::class.javaPrimitiveType,
                String::class.java, Int::class.javaPrimitiveType, String::class.java,
                String::class.java,
                Map::class.java, List::class.java, Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)).also {
            // Stores the found constructor so later calls skip getDeclaredConstructor.
            this.constructorRef = it
        }
        // Reached only when properties was absent, so mask is still -1. The synthetic constructor
        // takes the fifteen values, then the Int mask, then a marker argument, and consults a mask
        // bit only for parameters that declare a default; here bit 8 lets properties take its
        // default. Required fields are still checked first and throw missingProperty if their keys
        // were missing.
        return localConstructor.newInstance(
            deviceId ?: throw Util.missingProperty("deviceId", "device_id", reader),
            deviceName ?: throw Util.missingProperty("deviceName", "device_name", reader),
            manufacturer ?: throw Util.missingProperty("manufacturer", "manufacturer", reader),
            manufacturerId ?: throw Util.missingProperty("manufacturerId", "manufacturer_id", reader),
            model ?: throw Util.missingProperty("model", "model", reader),
            modelId ?: throw Util.missingProperty("modelId", "model_id", reader),
            ownerId ?: throw Util.missingProperty("ownerId", "owner_id", reader),
            ownerDisplayName ?: throw Util.missingProperty("ownerNickname", "owner_display_name", reader),
            properties,
            authorities ?: throw Util.missingProperty("authorities", "authorities", reader),
            maxTrialUsers ?: throw Util.missingProperty("maxTrialUsers", "max_trial_users", reader),
            currentTrialUsers ?: throw Util.missingProperty("currentTrialUsers", "current_trial_users", reader),
            startMinuteOfDay ?: throw Util.missingProperty("startMinuteOfDay", "start_minute_of_day", reader),
            endMinuteOfDay ?: throw Util.missingProperty("endMinuteOfDay", "end_minute_of_day", reader),
            expirationInMinutes ?: throw Util.missingProperty("expirationInMinutes", "expiration_in_minutes", reader),
            mask, // Bitmask of parameters that take their default value.
            null // DefaultConstructorMarker.
        )
    }

    /**
     * A null value is rejected with NullPointerException; callers wanting JSON null must wrap the
     * adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: TrialDeviceMoshi?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        // Every field is written under the same key fromJson reads, in the order of the options
        // table.
        writer.beginObject()
        writer.name("device_id")
        stringAdapter.toJson(writer, value_.deviceId)
        writer.name("device_name")
        stringAdapter.toJson(writer, value_.deviceName)
        writer.name("manufacturer")
        stringAdapter.toJson(writer, value_.manufacturer)
        writer.name("manufacturer_id")
        intAdapter.toJson(writer, value_.manufacturerId)
        writer.name("model")
        stringAdapter.toJson(writer, value_.model)
        writer.name("model_id")
        intAdapter.toJson(writer, value_.modelId)
        writer.name("owner_id")
        stringAdapter.toJson(writer, value_.ownerId)
        writer.name("owner_display_name")
        stringAdapter.toJson(writer, value_.ownerNickname)
        writer.name("properties")
        propertiesAdapter.toJson(writer, value_.properties)
        writer.name("authorities")
        // toMutableList builds a new list, so the adapter receives a copy rather than the list
        // held by value_.
        authoritiesAdapter.toJson(writer, value_.authorities.toMutableList())
        writer.name("max_trial_users")
        intAdapter.toJson(writer, value_.maxTrialUsers)
        writer.name("current_trial_users")
        intAdapter.toJson(writer, value_.currentTrialUsers)
        writer.name("start_minute_of_day")
        intAdapter.toJson(writer, value_.startMinuteOfDay)
        writer.name("end_minute_of_day")
        intAdapter.toJson(writer, value_.endMinuteOfDay)
        writer.name("expiration_in_minutes")
        intAdapter.toJson(writer, value_.expirationInMinutes)
        writer.endObject()
    }
}
