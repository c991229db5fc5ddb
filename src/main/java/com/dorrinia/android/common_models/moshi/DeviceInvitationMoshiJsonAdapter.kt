/*
 * Reads and writes DeviceInvitationMoshi as a JSON object with one required key, invitations,
 * whose array is handed as a whole to the list adapter Moshi supplies for InvitationMoshi.
 * fromJson keeps the list in a nullable local and builds the object only after the whole JSON
 * object is consumed.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * [DeviceInvitationMoshi] 的 Moshi 生成式适配器。输入/输出 JSON：`{"invitations":[...]}`。
 */
class DeviceInvitationMoshiJsonAdapter(moshi: Moshi) :
    JsonAdapter<DeviceInvitationMoshi>() {
    /**
     * selectName matches each key against this list and returns its index, so 0 stands for
     * invitations and any other key gives -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "invitations"
    )

    /**
     * Resolved once at construction for List<InvitationMoshi>; both fromJson and toJson delegate
     * the array to it.
     */
    private val invitationsAdapter: JsonAdapter<List<InvitationMoshi>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, InvitationMoshi::class.java),
        emptySet(), "invitations")

    /**
     * 43 is the exact length of the result: 21 characters of prefix, 21 of the class name and the
     * closing parenthesis.
     */
    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("DeviceInvitationMoshi").append(')')
    }

    override fun fromJson(reader: JsonReader): DeviceInvitationMoshi {
        var invitations: kotlin.collections.List<InvitationMoshi>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null here fails at once rather than counting as absent; a repeated key
                // overwrites the earlier list.
                0 -> invitations = invitationsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("invitations",
                        "invitations", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key that never appeared leaves the local null, which raises a missing-property error
        // instead of building an object.
        return DeviceInvitationMoshi(
            invitations = invitations ?: throw Util.missingProperty("invitations", "invitations", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: DeviceInvitationMoshi?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("invitations")
        invitationsAdapter.toJson(writer, value.invitations)
        writer.endObject()
    }
}
