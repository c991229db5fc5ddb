/*
 * Converts between JSON objects and WechatOAuthMoshi with Moshi's streaming reader and writer. In
 * fromJson, selectName matches each key against the options table and returns an index, and that
 * index picks which local variable gets the value. Every property is nullable, so a missing key
 * just leaves its value null. The JSON key head_img_url is stored in avatarUrl. toJson writes all
 * ten keys in a fixed order.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class WechatOAuthMoshiJsonAdapter(
    moshi: Moshi
) : JsonAdapter<WechatOAuthMoshi>() {
    /**
     * The position of each name here is the index that selectName returns, and the when branches
     * in fromJson are numbered to match. Inserting a name shifts every later index, so the
     * branches must be renumbered too.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("access_token",
        "token_type", "refresh_token", "expires_in", "scope", "nickname", "language", "gender",
        "union_id", "head_img_url")

    /**
     * One String adapter serves all nine text-valued keys, not only access_token.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "accessToken")

    /**
     * Int::class.javaObjectType asks for the boxed Integer type, which matches the nullable
     * expiresIn property.
     */
    private val integerAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaObjectType,
        emptySet(), "expiresIn")

    /**
     * Keys can arrive in any order. A key that appears twice is assigned twice, so its last value
     * wins.
     */
    override fun fromJson(reader: JsonReader): WechatOAuthMoshi {
        var _reader = reader
        var accessToken: String? = null
        var tokenType: String? = null
        var refreshToken: String? = null
        var expiresIn: Int? = null
        var scope: String? = null
        var nickname: String? = null
        var language: String? = null
        var gender: String? = null
        var unionId: String? = null
        var headImgUrl: String? = null
        _reader.beginObject()
        while (_reader.hasNext()) {
            when (_reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    _reader.skipName()
                    // skipValue consumes the whole value, including any nested object or array, so
                    // the next hasNext and selectName start at the next key.
                    _reader.skipValue()
                }
                0 -> accessToken = stringAdapter.fromJson(_reader)
                1 -> tokenType = stringAdapter.fromJson(_reader)
                2 -> refreshToken = stringAdapter.fromJson(_reader)
                3 -> expiresIn = integerAdapter.fromJson(_reader)
                4 -> scope = stringAdapter.fromJson(_reader)
                5 -> nickname = stringAdapter.fromJson(_reader)
                6 -> language = stringAdapter.fromJson(_reader)
                7 -> gender = stringAdapter.fromJson(_reader)
                8 -> unionId = stringAdapter.fromJson(_reader)
                9 -> headImgUrl = stringAdapter.fromJson(_reader)
            }
        }
        _reader.endObject()
        // No key is required here. An input of {} produces an object with every property null.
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
            avatarUrl = headImgUrl
        )
    }

    override fun toJson(writer: JsonWriter, value: WechatOAuthMoshi?) {
        var _writer = writer
        // A null top-level value is rejected rather than written as JSON null.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written even when its property is null, so the output always has the same
        // ten names.
        _writer.beginObject()
        _writer.name("access_token")
        stringAdapter.toJson(_writer, value.accessToken)
        _writer.name("token_type")
        stringAdapter.toJson(_writer, value.tokenType)
        _writer.name("refresh_token")
        stringAdapter.toJson(_writer, value.refreshToken)
        _writer.name("expires_in")
        integerAdapter.toJson(_writer, value.expiresIn)
        _writer.name("scope")
        stringAdapter.toJson(_writer, value.scope)
        _writer.name("nickname")
        stringAdapter.toJson(_writer, value.nickname)
        _writer.name("language")
        stringAdapter.toJson(_writer, value.language)
        _writer.name("gender")
        stringAdapter.toJson(_writer, value.gender)
        _writer.name("union_id")
        stringAdapter.toJson(_writer, value.unionId)
        _writer.name("head_img_url")
        // avatarUrl goes out under head_img_url, which mirrors the mapping in fromJson.
        stringAdapter.toJson(_writer, value.avatarUrl)
        _writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(WechatOAuthMoshi)" }
}
