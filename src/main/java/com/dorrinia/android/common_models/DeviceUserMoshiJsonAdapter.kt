/*
 * Converts DeviceUserMoshi to and from JSON with Moshi. fromJson reads the object key by key,
 * picking a case from each key's index in options, and keeps the values in locals. It records in
 * mask0 which fields with defaults arrived, then builds the object through Kotlin's synthetic
 * defaults constructor, which is found once by reflection and cached. toJson writes the seven keys
 * in a fixed order.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

/**
 * JsonAdapter for [DeviceUserMoshi].
 */
@Suppress("UNUSED_ANONYMOUS_PARAMETER")
public class DeviceUserMoshiJsonAdapter(moshi: Moshi) : JsonAdapter<DeviceUserMoshi>() {
  /**
   * Capacity 37 is the exact length of "GeneratedJsonAdapter(DeviceUserMoshi)": 21 + 15 + 1
   * characters.
   */
  public override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("DeviceUserMoshi").append(')') }

  /**
   * The order here sets the index selectName returns, so the cases in fromJson must follow it; a
   * key not in this list gives -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("user_id", "account",
      "display_name", "email", "phone", "icon", "owner")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userId")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "nickname")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "owner")

  @Volatile
  private var constructorRef: Constructor<DeviceUserMoshi>? = null

  public override fun fromJson(reader: JsonReader): DeviceUserMoshi {
    var userId: String? = null
    var account: String? = null
    var nickname: String? = null
    var email: String? = null
    var phone: String? = null
    var icon: String? = null
    var owner: Boolean? = null
    // All bits start set; clearing bit n marks the constructor's n-th parameter as supplied. Only
    // bits 2 to 5, the four nullable strings, are ever cleared.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> userId = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("userId", "user_id", reader)
        1 -> account = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("account", "account", reader)
        2 -> {
          nickname = nullableStringAdapter.fromJson(reader)
          // 0xfffffffb clears bit 2, nickname's position. With only display_name present, mask0
          // ends as -5, so the other three strings keep their defaults. An explicit JSON null
          // still clears the bit.
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          email = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          phone = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          icon = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> owner = booleanAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("owner", "owner", reader)
        -1 -> {
          // Unknown name, skip.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Reflectively invoke the synthetic defaults constructor.
    @Suppress("UNCHECKED_CAST")
    val localConstructor: Constructor<DeviceUserMoshi> = this.constructorRef ?:
        DeviceUserMoshi::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        String::class.java, String::class.java, String::class.java, String::class.java,
        Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also {
      this.constructorRef = it
    }
    // Required fields missing from the JSON throw here, after the whole object has been read; the
    // trailing null fills the marker parameter.
    return localConstructor.newInstance(
        userId ?: throw Util.missingProperty("userId", "user_id", reader),
        account ?: throw Util.missingProperty("account", "account", reader),
        nickname,
        email,
        phone,
        icon,
        owner ?: throw Util.missingProperty("owner", "owner", reader),
        mask0,
        null
    )
  }

  public override fun toJson(writer: JsonWriter, value: DeviceUserMoshi?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("user_id")
    stringAdapter.toJson(writer, value.userId)
    writer.name("account")
    stringAdapter.toJson(writer, value.account)
    writer.name("display_name")
    nullableStringAdapter.toJson(writer, value.nickname)
    writer.name("email")
    nullableStringAdapter.toJson(writer, value.email)
    writer.name("phone")
    nullableStringAdapter.toJson(writer, value.phone)
    writer.name("icon")
    nullableStringAdapter.toJson(writer, value.icon)
    writer.name("owner")
    booleanAdapter.toJson(writer, value.owner)
    writer.endObject()
  }
}
