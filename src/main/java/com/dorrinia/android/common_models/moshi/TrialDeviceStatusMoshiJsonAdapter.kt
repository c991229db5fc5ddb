/*
 * Converts TrialDeviceStatusMoshi objects to and from JSON objects with snake_case keys, using one
 * Moshi adapter per field type. fromJson accepts keys in any order and skips unknown ones,
 * collecting values into locals. It then builds the object through a reflective constructor that
 * also takes a bitmask saying which parameters fall back to their defaults. toJson always writes
 * all five keys in a fixed order. The constructor lookup is cached in a volatile field shared by
 * every call.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class TrialDeviceStatusMoshiJsonAdapter(moshi: Moshi) : JsonAdapter<TrialDeviceStatusMoshi>() {
  /**
   * selectName returns a key's index in this list, so this order must match the when branches 0 to
   * 4.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("is_device_user", "is_trial",
      "is_expired", "expiration", "authorities")

  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter(Boolean::class.java, emptySet(), "isDeviceUser")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "isTrial")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "expiration")

  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "authorities")

  /**
   * Volatile, so a lookup made by one thread is seen by others; if two threads race, both just
   * repeat the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<TrialDeviceStatusMoshi>? = null

  override fun fromJson(reader: JsonReader): TrialDeviceStatusMoshi {
    var isDeviceUser: Boolean? = null
    var isTrial: Boolean? = null
    var isExpired: Boolean? = null
    var expiration: String? = null
    var authorities: List<String>? = null
    // Starting at -1 sets every bit, so every defaultable parameter uses its default unless its
    // bit is cleared.
    var mask = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // A JSON null fails here at once, while a missing key fails later in missingProperty.
          isDeviceUser = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isDeviceUser",
              "is_device_user", reader)
        }
        1 -> {
          isTrial = nullableBooleanAdapter.fromJson(reader)
          // Clears bit 1 (value 2) for the second parameter, so -1 becomes -3 and an explicit
          // is_trial, even null, replaces the default.
          mask = mask and 0xfffffffd.toInt()
        }
        2 -> {
          isExpired = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isExpired",
              "is_expired", reader)
        }
        3 -> {
          expiration = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("expiration",
              "expiration", reader)
        }
        4 -> {
          authorities = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("authorities",
              "authorities", reader)
        }
      }
    }
    reader.endObject()
    // The types must match the declared constructor exactly, with the five fields, the Int mask
    // and the marker, or getDeclaredConstructor throws NoSuchMethodException.
    val localConstructor: Constructor<TrialDeviceStatusMoshi> = this.constructorRef ?:
        TrialDeviceStatusMoshi::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
        Boolean::class.javaObjectType, Boolean::class.javaPrimitiveType,
        String::class.java, List::class.java, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // isTrial may be null here; if the key never appeared, bit 1 is still set and its default
    // applies, and the final null fills the marker slot.
    return localConstructor.newInstance(
          isDeviceUser ?: throw Util.missingProperty("isDeviceUser", "is_device_user", reader),
          isTrial,
          isExpired ?: throw Util.missingProperty("isExpired", "is_expired", reader),
          expiration ?: throw Util.missingProperty("expiration", "expiration", reader),
          authorities ?: throw Util.missingProperty("authorities", "authorities", reader),
          mask,
          null
        )
  }

  override fun toJson(writer: JsonWriter, value: TrialDeviceStatusMoshi?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("is_device_user")
    booleanAdapter.toJson(writer, value.isDeviceUser)
    writer.name("is_trial")
    nullableBooleanAdapter.toJson(writer, value.isTrial)
    writer.name("is_expired")
    booleanAdapter.toJson(writer, value.isExpired)
    writer.name("expiration")
    stringAdapter.toJson(writer, value.expiration)
    writer.name("authorities")
    listOfStringAdapter.toJson(writer, value.authorities)
    writer.endObject()
  }

  /**
   * The capacity 44 is the exact result length: 21 + 22 + 1 characters.
   */
  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("TrialDeviceStatusMoshi").append(')')
  }
}
