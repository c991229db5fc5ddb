/*
 * Reads and writes DeviceInvitationMoshi as a JSON object with a single invitations array. Element
 * conversion goes to a List adapter that Moshi builds for InvitationMoshi. This class only checks
 * that the key is present and not null, so an empty array is accepted.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class DeviceInvitationMoshiJsonAdapter(
        moshi: Moshi
    ) : JsonAdapter<DeviceInvitationMoshi>() {
    private val options: JsonReader.Options = JsonReader.Options.of("invitations")

    /**
     * MutableList::class.java is java.util.List at runtime, so Moshi supplies its collection
     * adapter, which applies the InvitationMoshi adapter to each element.
     */
    private val invitationsAdapter: JsonAdapter<List<InvitationMoshi>> =
        moshi.adapter<List<InvitationMoshi>>(Types.newParameterizedType(MutableList::class.java,
            InvitationMoshi::class.java), emptySet(), "invitations")

    override fun fromJson(reader: JsonReader): DeviceInvitationMoshi {
        var invitations: List<InvitationMoshi>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                // An explicit null array fails immediately. If the key appears twice, the second
                // list replaces the first.
                0 -> invitations = this.invitationsAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("invitations", "invitations", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue consumes the whole value, including nested arrays or objects, so
                    // the loop stays aligned on the next name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return DeviceInvitationMoshi(
            invitations = invitations ?: throw Util.missingProperty("invitations", "invitations",
                reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: DeviceInvitationMoshi?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("invitations")
        this.invitationsAdapter.toJson(writer, value.invitations)
        writer.endObject()
    }

    /**
     * 43 = 21 prefix characters + 21 for DeviceInvitationMoshi + 1 closing parenthesis.
     */
    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("DeviceInvitationMoshi").append(')')
    }
}
