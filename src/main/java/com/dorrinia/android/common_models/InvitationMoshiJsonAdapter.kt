/*
 * Converts InvitationMoshi to and from JSON with sub-adapters taken once from the Moshi instance
 * at construction. fromJson walks the object's keys, matches each against a fixed option table by
 * index and stores the decoded value in a local. Only after the whole object is read does it check
 * that every required field was seen and build the instance. toJson writes the eleven names in a
 * fixed order. The key strings, the option order and the when-branch indices must stay in step.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.util.Objects

class InvitationMoshiJsonAdapter(moshi: Moshi) : JsonAdapter<InvitationMoshi>() {
    /**
     * Each name's position here is its branch number in fromJson's when, so inserting or
     * reordering a name shifts every later branch; selectName returns -1 for names not in this
     * list.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("device_id", "device_name",
        "device_model_id", "device_manufacturer_id", "device_owner_id", "device_owner_name",
        "invitee_id", "invitee_name", "status", "created", "last_updated")

    /**
     * Shared by every non-null String field, not just deviceId; the last argument only names the
     * property in lookup error messages.
     */
    private val deviceIdAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "deviceId")

    /**
     * Same String type as deviceIdAdapter, but its result is stored without a null check, so a
     * null it returns becomes deviceName = null instead of an error.
     */
    private val deviceNameAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
        emptySet(), "deviceName")

    /**
     * Serves both modelId and manufacturerId.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
        emptySet(), "modelId")

    private val invitationStatusAdapter: JsonAdapter<InvitationStatus> =
        moshi.adapter(InvitationStatus::class.java, emptySet(), "invitationStatus")

    override fun fromJson(reader: JsonReader): InvitationMoshi {
        // Each local starts null so the check after the loop can tell which keys never appeared; a
        // key repeated in the object overwrites the earlier value, so the last occurrence wins.
        var deviceId: String? = null
        var deviceName: String? = null
        var modelId: Int? = null
        var manufacturerId: Int? = null
        var ownerId: String? = null
        var ownerNickname: String? = null
        var inviteeId: String? = null
        var inviteeNickname: String? = null
        var invitationStatus: InvitationStatus? = null
        var created: String? = null
        var lastUpdated: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A present key whose value decodes to null fails at once via unexpectedNull,
                // separate from the missingProperty error raised after the loop for an absent key.
                0 -> deviceId = deviceIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "deviceId", "device_id", reader)
                1 -> deviceName = deviceNameAdapter.fromJson(reader)
                2 -> modelId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("modelId",
                    "device_model_id", reader)
                3 -> manufacturerId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "manufacturerId", "device_manufacturer_id", reader)
                4 -> ownerId = deviceIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "ownerId", "device_owner_id", reader)
                5 -> ownerNickname = deviceIdAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("ownerNickname", "device_owner_name", reader)
                6 -> inviteeId = deviceIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "inviteeId", "invitee_id", reader)
                7 -> inviteeNickname = deviceIdAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("inviteeNickname", "invitee_name", reader)
                8 -> invitationStatus = invitationStatusAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("invitationStatus", "status", reader)
                9 -> created = deviceIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "created", "created", reader)
                10 -> lastUpdated = deviceIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "lastUpdated", "last_updated", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipName alone would leave the unknown key's value unread, so the value is
                    // skipped too, leaving the reader at the next name or the closing brace.
                    reader.skipValue()
                }
                else -> {}
            }
        }
        reader.endObject()
        // Required fields are checked in argument order, so with several absent keys the error
        // names the first; missing device_id and status reports device_id.
        return InvitationMoshi(
            deviceId = deviceId ?: throw Util.missingProperty("deviceId", "device_id", reader),
            deviceName = deviceName,
            modelId = modelId ?: throw Util.missingProperty("modelId", "device_model_id", reader),
            manufacturerId = manufacturerId ?: throw Util.missingProperty("manufacturerId",
                    "device_manufacturer_id", reader),
            ownerId = ownerId ?: throw Util.missingProperty("ownerId", "device_owner_id", reader),
            ownerNickname = ownerNickname ?: throw Util.missingProperty("ownerNickname",
                    "device_owner_name", reader),
            inviteeId = inviteeId ?: throw Util.missingProperty("inviteeId", "invitee_id", reader),
            inviteeNickname = inviteeNickname ?: throw Util.missingProperty("inviteeNickname",
                    "invitee_name", reader),
            invitationStatus = invitationStatus ?: throw Util.missingProperty("invitationStatus",
                    "status", reader),
            created = created ?: throw Util.missingProperty("created", "created", reader),
            lastUpdated = lastUpdated ?: throw Util.missingProperty("lastUpdated", "last_updated",
                    reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: InvitationMoshi?) {
        // A null value fails here with a hint to use nullSafe(), so the value!! below cannot
        // throw.
        Objects.requireNonNull(value, "value was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("device_id")
        deviceIdAdapter.toJson(writer, value!!.deviceId)
        writer.name("device_name")
        // The name is written before deviceName even when it is null; whether that null pair
        // reaches the output depends on the writer's null handling.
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
     * Only describes the adapter for logs and debugging; it plays no part in encoding.
     */
    override fun toString(): String {
        return "GeneratedJsonAdapter(InvitationMoshi)"
    }
}
