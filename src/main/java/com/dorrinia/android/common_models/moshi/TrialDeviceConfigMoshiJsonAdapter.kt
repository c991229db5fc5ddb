/*
 * Converts TrialDeviceConfigMoshi to and from a JSON object with five snake_case keys, none of
 * them required. fromJson collects values into locals, clears one mask bit for each key it meets
 * and skips unknown keys. It then calls the class's default-arguments constructor, looked up by
 * reflection once and cached, so any field whose key is absent keeps its declared default. toJson
 * writes all five keys in the order of options.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class TrialDeviceConfigMoshiJsonAdapter(moshi: Moshi) : JsonAdapter<TrialDeviceConfigMoshi>() {
  /**
   * Positions 0 to 4 are the indices selectName returns, and they line up with the when branches
   * and mask bits 0 to 4.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("authorities",
      "max_trial_users", "start_minute_of_day", "end_minute_of_day",
      "expiration_in_minutes")

  private val authoritiesAdapter: JsonAdapter<List<TrialAuthority>?> = moshi.adapter<List<TrialAuthority>?>(Types.newParameterizedType(List::class.java, TrialAuthority::class.java), kotlin.collections.emptySet(), "authorities")
  /**
   * One Int? adapter serves all four integer fields.
   */
  private val integerAdapter: JsonAdapter<Int?> = moshi.adapter<Int?>(Int::class.javaObjectType, kotlin.collections.emptySet(), "maxTrialUsers")

  @Volatile
  private var cachedConstructor: Constructor<TrialDeviceConfigMoshi>? = null

  override fun fromJson(reader: JsonReader): TrialDeviceConfigMoshi {
    reader.beginObject()

    var authorities: List<TrialAuthority>? = null
    var maxTrialUsers: Int? = null
    var startMinuteOfDay: Int? = null
    var endMinuteOfDay: Int? = null
    var expirationInMinutes: Int? = null

    // Each cleared bit tells the constructor to take the passed argument; for example, reading
    // only max_trial_users and expiration_in_minutes clears bits 1 and 4, which leaves 0xFFFFFFED
    // (-19).
    var mask0 = -1

    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          authorities = authoritiesAdapter.fromJson(reader)
          // The bit is cleared even when the value is JSON null, so the null that was read is
          // used.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          maxTrialUsers = integerAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          startMinuteOfDay = integerAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          endMinuteOfDay = integerAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          expirationInMinutes = integerAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        -1 -> {
          // Unknown names are skipped together with their values.
          reader.skipName()
          reader.skipValue()
        }
      }
    }

    reader.endObject()
    var constructor = cachedConstructor
    if (constructor == null) {
      // Boxed Integer is used for the four nullable Ints, primitive int for the mask, and then the
      // marker type.
      constructor = TrialDeviceConfigMoshi::class.java.getDeclaredConstructor(List::class.java, Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
      cachedConstructor = constructor
    }

    // The trailing null fills the marker parameter.
    return constructor.newInstance(authorities, maxTrialUsers, startMinuteOfDay, endMinuteOfDay,
        expirationInMinutes, mask0,
        null)
  }

  override fun toJson(writer: JsonWriter, value: TrialDeviceConfigMoshi?) {
    if (value == null) throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")

    writer.beginObject()
    writer.name("authorities")
    authoritiesAdapter.toJson(writer, value.authorities)

    writer.name("max_trial_users")
    integerAdapter.toJson(writer, value.maxTrialUsers)

    writer.name("start_minute_of_day")
    integerAdapter.toJson(writer, value.startMinuteOfDay)

    writer.name("end_minute_of_day")
    integerAdapter.toJson(writer, value.endMinuteOfDay)

    writer.name("expiration_in_minutes")
    integerAdapter.toJson(writer, value.expirationInMinutes)

    writer.endObject()
  }

  /**
   * Capacity 44 is 21 for "GeneratedJsonAdapter(", 22 for the type name and 1 for the parenthesis.
   */
  override fun toString(): String = buildString(44) {
    append("GeneratedJsonAdapter(").append("TrialDeviceConfigMoshi").append(')')
  }
}
