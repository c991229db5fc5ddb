/*
 * Converts DeviceUserMoshi to and from a JSON object, reading names as a stream. fromJson keeps
 * each field in a local and throws if a required field is null or absent. It also tracks in a bit
 * mask which optional fields appeared. If all four did, it calls the normal constructor; otherwise
 * it uses Kotlin's default-arguments constructor, found once by reflection and cached, so absent
 * fields take their declared defaults. toJson writes all seven names in a fixed order.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DeviceUserMoshiJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DeviceUserMoshi>() {

    /**
     * The order must match the indexes handled in fromJson: selectName returns 0 for "user_id" up
     * to 6 for "owner".
     */
    private val options: JsonReader.Options = JsonReader.Options.of("user_id", "account", "display_name", "email", "phone", "icon", "owner")

    /**
     * Shared by the required String fields userId and account; a JSON null read through it is
     * turned into an exception by the caller.
     */
    private val userIdAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "userId")

    /**
     * Shared by all four optional String fields, so a JSON null is kept as null.
     */
    private val nicknameAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
        "nickname")

    private val ownerAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
        emptySet(), "owner")

    @Volatile
    private var constructorRef: Constructor<DeviceUserMoshi>? = null

    override fun fromJson(reader: JsonReader): DeviceUserMoshi {
        var userId: String? = null
        var account: String? = null
        var nickname: String? = null
        var email: String? = null
        var phone: String? = null
        var icon: String? = null
        var owner: Boolean? = null
        // All bits start set, meaning "use the default" for every parameter. Reading an optional
        // field clears its bit: 0x4 nickname, 0x8 email, 0x10 phone, 0x20 icon.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> userId = userIdAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("userId", "user_id", reader)
                1 -> account = userIdAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("account", "account", reader)
                2 -> {
                    nickname = nicknameAdapter.fromJson(reader)
                    // The bit is cleared even when the JSON value is null, so an explicit null is
                    // passed rather than the default.
                    mask = mask and 0x00000004.inv()
                }
                3 -> {
                    email = nicknameAdapter.fromJson(reader)
                    mask = mask and 0x00000008.inv()
                }
                4 -> {
                    phone = nicknameAdapter.fromJson(reader)
                    mask = mask and 0x00000010.inv()
                }
                5 -> {
                    icon = nicknameAdapter.fromJson(reader)
                    mask = mask and 0x00000020.inv()
                }
                6 -> owner = ownerAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("owner", "owner", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xFFFFFFC3 is -1 with exactly bits 0x3C cleared, meaning all four optional keys were
        // present. If email is missing, for example, mask ends as 0xFFFFFFCB and the else branch
        // runs.
        if (mask == 0xFFFFFFC3.toInt()) {

            return DeviceUserMoshi(
                userId = userId ?: throw Util.missingProperty("userId", "user_id", reader),
                account = account ?: throw Util.missingProperty("account", "account", reader),
                nickname = nickname,
                email = email,
                phone = phone,
                icon = icon,
                owner = owner ?: throw Util.missingProperty("owner", "owner", reader)
            )
        } else {

            // The Kotlin-generated constructor takes the seven properties, then the int mask, then
            // a marker. A set bit makes it apply that parameter's default.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<DeviceUserMoshi> = this.constructorRef ?:
            DeviceUserMoshi::class.java.getDeclaredConstructor(String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The required-field checks are repeated here, so a missing user_id, account or owner
            // still throws before any reflection call is made.
            return localConstructor.newInstance(
                userId ?: throw Util.missingProperty("userId", "user_id", reader),
                account ?: throw Util.missingProperty("account", "account", reader),
                nickname,
                email,
                phone,
                icon,
                owner ?: throw Util.missingProperty("owner", "owner", reader),
                mask,
                null
            )
        }
    }

    /**
     * Non-null optional fields are written as-is. Whether a null optional field appears in the
     * output depends on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value: DeviceUserMoshi?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("user_id")
        userIdAdapter.toJson(writer, value.userId)
        writer.name("account")
        userIdAdapter.toJson(writer, value.account)
        writer.name("display_name")
        nicknameAdapter.toJson(writer, value.nickname)
        writer.name("email")
        nicknameAdapter.toJson(writer, value.email)
        writer.name("phone")
        nicknameAdapter.toJson(writer, value.phone)
        writer.name("icon")
        nicknameAdapter.toJson(writer, value.icon)
        writer.name("owner")
        ownerAdapter.toJson(writer, value.owner)
        writer.endObject()
    }

    /**
     * The capacity of 37 equals the length of "GeneratedJsonAdapter(DeviceUserMoshi)".
     */
    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("DeviceUserMoshi").append(')')
    }
}
