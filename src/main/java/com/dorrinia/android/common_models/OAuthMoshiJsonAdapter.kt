/*
 * Converts OAuthMoshi to and from a JSON object whose snake_case keys map to its camelCase
 * properties. fromJson matches each key by its index in options, hands the value to a per-type
 * delegate from the Moshi instance, and then builds the object through a constructor that is found
 * by reflection and cached in constructorRef. toJson writes the five keys back in one fixed order.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class OAuthMoshiJsonAdapter(
  moshi: Moshi
) : JsonAdapter<OAuthMoshi>() {
  /**
   * The index order here is what the branches in fromJson rely on: access_token is 0 and scope is
   * 4.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "access_token", "token_type", "refresh_token", "expires_in", "scope")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "accessToken")

  /**
   * Kept apart from stringAdapter because refresh_token may be null, so its value is stored
   * without a null check.
   */
  private val refreshTokenAdapter: JsonAdapter<String?> =
      moshi.adapter<String?>(String::class.java, emptySet(), "refreshToken")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(),
      "expiresIn")

  /**
   * Filled on the first fromJson call; concurrent first calls may each look it up, and the last
   * write is kept.
   */
  @Volatile
  private var constructorRef: Constructor<OAuthMoshi>? = null

  override fun fromJson(reader: JsonReader): OAuthMoshi {
    var accessToken: String? = null
    var tokenType: String? = null
    var refreshToken: String? = null
    var expiresIn: Int? = null
    var scope: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns -1 for keys not in options, and those are skipped with their values, so
      // extra fields do not fail parsing.
      when (reader.selectName(options)) {
        // An explicit JSON null for a required key throws here, while an absent key is only caught
        // after endObject.
        0 -> accessToken = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("accessToken",
            "access_token",reader)
        1 -> tokenType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tokenType",
            "token_type",reader)
        2 -> refreshToken = refreshTokenAdapter.fromJson(reader)
        3 -> expiresIn = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("expiresIn",
            "expires_in",reader)
        4 -> scope = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("scope", "scope",
            reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    var constructor: Constructor<OAuthMoshi>? = this.constructorRef
    if (constructor == null) {
      constructor = OAuthMoshi::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, Int::class.javaPrimitiveType,
          String::class.java, Long::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER)
      this.constructorRef = constructor
    }
    // The trailing 0L, -1 and null fill the long, int and marker parameters of the looked-up
    // signature; -1 sets every bit of the int.
    return constructor.newInstance(
        accessToken ?: throw Util.missingProperty("accessToken", "access_token", reader),
        tokenType ?: throw Util.missingProperty("tokenType", "token_type", reader),
        refreshToken, expiresIn ?: throw Util.missingProperty("expiresIn", "expires_in", reader),
        scope ?: throw Util.missingProperty("scope", "scope", reader) ,0L,-1,null)
  }

  override fun toJson(writer: JsonWriter, value: OAuthMoshi?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("access_token")
    stringAdapter.toJson(writer, value.accessToken)
    writer.name("token_type")
    stringAdapter.toJson(writer, value.tokenType)
    writer.name("refresh_token")
    refreshTokenAdapter.toJson(writer, value.refreshToken)
    writer.name("expires_in")
    intAdapter.toJson(writer, value.expiresIn)
    writer.name("scope")
    stringAdapter.toJson(writer, value.scope)
    writer.endObject()
  }

  /**
   * A capacity of 32 fits the result exactly: 21 characters of prefix, 10 of OAuthMoshi and 1
   * closing parenthesis.
   */
  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("OAuthMoshi").append(')') }
}
