/*
 * Converts invitation JSON objects to and from InvitationMoshi by hand. fromJson reads the
 * object's keys one by one and matches each against the options table by index. It reads each
 * value into a nullable local through four delegate adapters, which are fetched once from the
 * Moshi instance when the adapter is built. It then checks the required fields and builds the
 * object. toJson writes all eleven keys in a fixed order with the same delegates, so the key
 * strings in options, the when indices and toJson must stay in step.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class InvitationMoshiJsonAdapter(
    moshi: Moshi
) : JsonAdapter<InvitationMoshi>() {

    /**
     * The position of each name here is the index selectName returns, so reordering this list
     * changes which branch reads a key; for example "status" is index 8 and "last_updated" is 10.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("device_id",
            "device_name", "device_model_id", "device_manufacturer_id", "device_owner_id",
            "device_owner_name", "invitee_id", "invitee_name", "status", "created", "last_updated")

    /**
     * Shared by every required text field, including owner and invitee ids and names and both
     * timestamps, not only device_id; the last argument only labels the adapter.
     */
    private val deviceIdAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "deviceId")

    private val deviceNameAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "deviceName")

    /**
     * Used for both device_model_id and device_manufacturer_id.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
            emptySet(), "modelId")

    private val invitationStatusAdapter: JsonAdapter<InvitationStatus> =
            moshi.adapter(InvitationStatus::class.java, emptySet(), "invitationStatus")

    /**
     * Each local starts as null so that, after the loop, null means the key was never seen.
     */
    override fun fromJson(reader: JsonReader): InvitationMoshi {
        var deviceId: String? = null
        var deviceName: String? = null
        var modelId: Int? = null
        var manufacturerId: Int? = null
        var ownerId: String? = null
        var ownerName: String? = null
        var inviteeId: String? = null
        var inviteeName: String? = null
        var status: InvitationStatus? = null
        var created: String? = null
        var lastUpdated: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for any name not in options.
            when (reader.selectName(options)) {
                0 -> {
                    deviceId = deviceIdAdapter.fromJson(reader)
                    // An explicit JSON null for a required field fails here with unexpectedNull,
                    // while a key that is absent fails later with missingProperty.
                    if (deviceId == null) {
                        throw Util.unexpectedNull("deviceId", "device_id", reader)
                    }
                }
                // device_name has neither a null check nor a missing check, so it may be null or
                // absent. If a key appears twice, the later value overwrites the earlier one in
                // every branch.
                1 -> deviceName = deviceNameAdapter.fromJson(reader)
                2 -> {
                    modelId = intAdapter.fromJson(reader)
                    if (modelId == null) {
                        throw Util.unexpectedNull("modelId", "device_model_id", reader)
                    }
                }
                3 -> {
                    manufacturerId = intAdapter.fromJson(reader)
                    if (manufacturerId == null) {
                        throw Util.unexpectedNull("manufacturerId", "device_manufacturer_id",
                                reader)
                    }
                }
                4 -> {
                    ownerId = deviceIdAdapter.fromJson(reader)
                    if (ownerId == null) {
                        throw Util.unexpectedNull("ownerId", "device_owner_id", reader)
                    }
                }
                5 -> {
                    ownerName = deviceIdAdapter.fromJson(reader)
                    if (ownerName == null) {
                        throw Util.unexpectedNull("ownerNickname", "device_owner_name", reader)
                    }
                }
                6 -> {
                    inviteeId = deviceIdAdapter.fromJson(reader)
                    if (inviteeId == null) {
                        throw Util.unexpectedNull("inviteeId", "invitee_id", reader)
                    }
                }
                7 -> {
                    inviteeName = deviceIdAdapter.fromJson(reader)
                    if (inviteeName == null) {
                        throw Util.unexpectedNull("inviteeNickname", "invitee_name", reader)
                    }
                }
                8 -> {
                    status = invitationStatusAdapter.fromJson(reader)
                    if (status == null) {
                        throw Util.unexpectedNull("invitationStatus", "status", reader)
                    }
                }
                9 -> {
                    created = deviceIdAdapter.fromJson(reader)
                    if (created == null) {
                        throw Util.unexpectedNull("created", "created", reader)
                    }
                }
                10 -> {
                    lastUpdated = deviceIdAdapter.fromJson(reader)
                    if (lastUpdated == null) {
                        throw Util.unexpectedNull("lastUpdated", "last_updated", reader)
                    }
                }
                -1 -> {
                    // Unknown keys are skipped together with their value so reading can continue;
                    // for example {"extra":1} is ignored.
                    reader.skipName()
                    reader.skipValue()
                }
                else -> {
                }
            }
        }
        // Runs only after every key has been consumed, so the required-field checks see the whole
        // object.
        reader.endObject()
        // The checks run in this order, so when several keys are missing only the first is
        // reported; if both device_id and status are absent, the error names deviceId.
        if (deviceId == null) {
            throw Util.missingProperty("deviceId", "device_id", reader)
        }
        if (modelId == null) {
            throw Util.missingProperty("modelId", "device_model_id", reader)
        }
        if (manufacturerId == null) {
            throw Util.missingProperty("manufacturerId", "device_manufacturer_id", reader)
        }
        if (ownerId == null) {
            throw Util.missingProperty("ownerId", "device_owner_id", reader)
        }
        if (ownerName == null) {
            throw Util.missingProperty("ownerNickname", "device_owner_name", reader)
        }
        if (inviteeId == null) {
            throw Util.missingProperty("inviteeId", "invitee_id", reader)
        }
        if (inviteeName == null) {
            throw Util.missingProperty("inviteeNickname", "invitee_name", reader)
        }
        if (status == null) {
            throw Util.missingProperty("invitationStatus", "status", reader)
        }
        if (created == null) {
            throw Util.missingProperty("created", "created", reader)
        }
        if (lastUpdated == null) {
            throw Util.missingProperty("lastUpdated", "last_updated", reader)
        }
        // Every required local has been checked for null above, so each can be passed as non-null
        // here.
        return InvitationMoshi(deviceId, deviceName, modelId, manufacturerId, ownerId, ownerName,
                inviteeId, inviteeName, status, created, lastUpdated)
    }

    /**
     * A null value is rejected rather than written as JSON null.
     */
    override fun toJson(writer: JsonWriter, value: InvitationMoshi?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written on every call, device_name included, in the same order as options.
        writer.beginObject()
        writer.name("device_id")
        deviceIdAdapter.toJson(writer, value.deviceId)
        writer.name("device_name")
        deviceNameAdapter.toJson(writer, value.deviceName)
        writer.name("device_model_id")
        intAdapter.toJson(writer, value.modelId)
        writer.name("device_manufacturer_id")
        intAdapter.toJson(writer, value.manufacturerId)
        writer.name("device_owner_id")
        deviceIdAdapter.toJson(writer, value.ownerId)
        writer.name("device_owner_name")
        deviceIdAdapter.toJson(writer, value.ownerNickname)
        writer.name("invitee_id")
        deviceIdAdapter.toJson(writer, value.inviteeId)
        writer.name("invitee_name")
        deviceIdAdapter.toJson(writer, value.inviteeNickname)
        writer.name("status")
        invitationStatusAdapter.toJson(writer, value.invitationStatus)
        writer.name("created")
        deviceIdAdapter.toJson(writer, value.created)
        writer.name("last_updated")
        deviceIdAdapter.toJson(writer, value.lastUpdated)
        writer.endObject()
    }

    /**
     * Names the adapter and its target type, for example in debug output.
     */
    override fun toString(): String {
        return "GeneratedJsonAdapter(" + "InvitationMoshi" + ')'
    }

}
