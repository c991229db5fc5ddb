/*
 * Converts WechatOAuthMoshi to and from JSON by hand, using the snake_case keys from the model's
 * annotations. fromJson walks one JSON object and looks up each key by its index in the options
 * table. It hands each value to one of two shared delegate adapters, one for strings and one for
 * the nullable Int, and skips unknown keys. toJson writes all ten keys in a fixed order and passes
 * null fields on to the same delegates.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class WechatOAuthMoshiJsonAdapter(
    moshi: Moshi
) : JsonAdapter<WechatOAuthMoshi>() {
    /**
     * The order of these names must match the numbered branches in fromJson, so reordering them
     * would fill the wrong properties.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("access_token", "token_type",
            "refresh_token", "expires_in", "scope", "nickname", "language", "gender", "union_id",
            "head_img_url")

    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
            "accessToken")

    /**
     * Int::class.javaObjectType asks for the boxed Integer type, so a JSON null can come back as a
     * null expiresIn instead of a primitive int.
     */
    private val intAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
            "expiresIn")

    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("WechatOAuthMoshi").append(')')
    }

    /**
     * Any key missing from the input leaves its property null, and if a key appears twice, the
     * later value overwrites the earlier one.
     */
    override fun fromJson(reader: JsonReader): WechatOAuthMoshi {
        var accessToken: String? = null
        var tokenType: String? = null
        var refreshToken: String? = null
        var expiresIn: Int? = null
        var scope: String? = null
        var nickname: String? = null
        var language: String? = null
        var gender: String? = null
        var unionId: String? = null
        var avatarUrl: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the key's index in options, for example 3 for "expires_in", or -1
            // when the name is not one of the ten.
            when (reader.selectName(options)) {
                0 -> accessToken = stringAdapter.fromJson(reader)
                1 -> tokenType = stringAdapter.fromJson(reader)
                2 -> refreshToken = stringAdapter.fromJson(reader)
                3 -> expiresIn = intAdapter.fromJson(reader)
                4 -> scope = stringAdapter.fromJson(reader)
                5 -> nickname = stringAdapter.fromJson(reader)
                6 -> language = stringAdapter.fromJson(reader)
                7 -> gender = stringAdapter.fromJson(reader)
                8 -> unionId = stringAdapter.fromJson(reader)
                9 -> avatarUrl = stringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both the name and its value must be consumed, or the reader would read the
                    // skipped value as the next name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return WechatOAuthMoshi(
            accessToken = accessToken,
            tokenType = tokenType,
            refreshToken = refreshToken,
            expiresIn = expiresIn,
            scope = scope,
            nickname = nickname,
            language = language,
            gender = gender,
            unionId = unionId,
            avatarUrl = avatarUrl
        )
    }

    override fun toJson(writer: JsonWriter, value: WechatOAuthMoshi?) {
        // Only the object itself must be non-null, because null fields are written by the delegate
        // adapters.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("access_token")
        stringAdapter.toJson(writer, value.accessToken)
        writer.name("token_type")
        stringAdapter.toJson(writer, value.tokenType)
        writer.name("refresh_token")
        stringAdapter.toJson(writer, value.refreshToken)
        writer.name("expires_in")
        intAdapter.toJson(writer, value.expiresIn)
        writer.name("scope")
        stringAdapter.toJson(writer, value.scope)
        writer.name("nickname")
        stringAdapter.toJson(writer, value.nickname)
        writer.name("language")
        stringAdapter.toJson(writer, value.language)
        writer.name("gender")
        stringAdapter.toJson(writer, value.gender)
        writer.name("union_id")
        stringAdapter.toJson(writer, value.unionId)
        writer.name("head_img_url")
        stringAdapter.toJson(writer, value.avatarUrl)
        writer.endObject()
    }
}
