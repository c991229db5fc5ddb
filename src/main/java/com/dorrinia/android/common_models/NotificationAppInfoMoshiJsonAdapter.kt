/*
 * Converts NotificationAppInfoMoshi to and from a JSON object. fromJson matches each key against a
 * prebuilt options table and keeps every field in a nullable local. A bit mask records which
 * defaulted fields appeared. It then calls the class's synthetic defaults constructor, so an
 * omitted platform or source gets its declared default. toJson writes the six keys in a fixed
 * order through the same two adapters.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused", "UNCHECKED_CAST")
class NotificationAppInfoMoshiJsonAdapter(
  moshi: Moshi
) : JsonAdapter<NotificationAppInfoMoshi>() {
  /**
   * selectName returns positions in this list, which must match the when branches in fromJson:
   * user_id is 0 and source is 5.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("user_id", "device_token",
      "app_name", "language", "platform", "source")

  /**
   * This one String adapter serves every non-null string field, for both reading and writing;
   * fromJson rejects a null result from it.
   */
  private val userIdAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userId")

  /**
   * Used only for language, whose JSON null is kept rather than rejected.
   */
  private val languageAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "language")

  /**
   * The reflective constructor is looked up on the first decode and cached. Volatile makes the
   * cached reference visible across threads, and a race at worst repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<NotificationAppInfoMoshi>? = null

  public override fun toString(): String = buildString(46) {
      append("GeneratedJsonAdapter(").append("NotificationAppInfoMoshi").append(')')
  }

  public override fun fromJson(reader: JsonReader): NotificationAppInfoMoshi {
      var userId: String? = null
      var deviceToken: String? = null
      var appName: String? = null
      var language: String? = null
      var platform: String? = null
      var source: String? = null

      reader.beginObject()
      // All bits start set, meaning "use the default"; a bit is cleared when the JSON supplies
      // that parameter. Bit index equals parameter position, so platform, the fifth parameter, is
      // bit 4. With neither key present the mask stays -1 and both defaults apply.
      var mask0 = -1
      while (reader.hasNext()) {
          when (reader.selectName(options)) {
          0 -> userId = userIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId",
              "user_id", reader)

          1 -> deviceToken = userIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceToken",
              "device_token", reader)

          2 -> appName = userIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appName",
              "app_name", reader)

          3 -> language = languageAdapter.fromJson(reader)
          4 -> {
              platform = userIdAdapter.fromJson(reader) ?:
                      throw Util.unexpectedNull("platform", "platform", reader)
              // 0xffffffef clears bit 4 (value 16), marking platform as supplied.
              mask0 = mask0 and 0xffffffef.toInt()
          }
          5 -> {
              source = userIdAdapter.fromJson(reader) ?:
                      throw Util.unexpectedNull("source", "source", reader)
              // 0xffffffdf clears bit 5 (value 32), marking source as supplied; with both keys
              // present the mask ends as 0xffffffcf.
              mask0 = mask0 and 0xffffffdf.toInt()
          }
          -1 -> {
              // Unknown name, skip it.
              reader.skipName()
              reader.skipValue()
          }
          }
      }
      reader.endObject()
      // The synthetic constructor takes the six values, then the mask, then a marker parameter.
      val localConstructor: Constructor<NotificationAppInfoMoshi> = this.constructorRef ?:
          NotificationAppInfoMoshi::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it
          }
      // Missing required keys are reported only here, after the whole object is read. A null
      // platform or source is passed on, because its mask bit tells the constructor to substitute
      // the default. The trailing null fills the marker slot.
      return localConstructor.newInstance(
          userId ?: throw Util.missingProperty("userId", "user_id", reader),
          deviceToken ?: throw Util.missingProperty("deviceToken", "device_token", reader),
          appName ?: throw Util.missingProperty("appName", "app_name", reader),
          language,
          platform,
          source,
          mask0,
          null
      )
  }

  public override fun toJson(writer: JsonWriter, value: NotificationAppInfoMoshi?) {
      if (value == null) {
          throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
      }

      writer.beginObject()
      writer.name("user_id")
      userIdAdapter.toJson(writer, value.userId)
      writer.name("device_token")
      userIdAdapter.toJson(writer, value.deviceToken)
      writer.name("app_name")
      userIdAdapter.toJson(writer, value.appName)
      writer.name("language")
      languageAdapter.toJson(writer, value.language)
      writer.name("platform")
      userIdAdapter.toJson(writer, value.platform)
      writer.name("source")
      userIdAdapter.toJson(writer, value.source)
      writer.endObject()
  }
}
