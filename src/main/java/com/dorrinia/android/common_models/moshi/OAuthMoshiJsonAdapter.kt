/*
 * Converts OAuthMoshi to and from JSON with the keys access_token, token_type, refresh_token,
 * expires_in and scope. fromJson collects each value by its options index and skips unknown keys.
 * It throws when any field except refresh_token holds a JSON null, and when a required key is
 * missing. It then calls the primary constructor without created, so created takes its default at
 * parse time; toJson writes all five keys.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Options
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class OAuthMoshiJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<OAuthMoshi>() {
    /**
     * The order fixes the indices that selectName returns for the when branches 0 to 4.
     */
    private val options: Options =
        Options.of("access_token", "token_type", "refresh_token", "expires_in", "scope")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "accessToken")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "refreshToken")

    /**
     * Reads expires_in as an Int; a null or missing value throws instead of defaulting to zero.
     */
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.java, emptySet(), "expiresIn")

    override fun fromJson(reader: JsonReader): OAuthMoshi {
        var accessToken: String? = null
        var tokenType: String? = null
        var refreshToken: String? = null
        var expiresIn: Int? = null
        var scope: String? = null

        reader.beginObject()
        // If a key appears twice, the later value overwrites the earlier one.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> accessToken =
                    stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("accessToken", "access_token", reader)

                1 -> tokenType =
                    stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("tokenType", "token_type", reader)

                // refresh_token may be JSON null or absent, and both cases leave refreshToken
                // null.
                2 -> refreshToken = nullableStringAdapter.fromJson(reader)
                3 ->
                    expiresIn =
                        intAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("expiresIn", "expires_in", reader)

                4 -> scope =
                    stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("scope", "scope", reader)
            }
        }
        reader.endObject()
        // Because created is left out, isExpired counts from the moment this object is built, not
        // from when the token was issued.
        return OAuthMoshi(
            accessToken = accessToken ?: throw Util.missingProperty("accessToken", "access_token", reader),
            tokenType = tokenType ?: throw Util.missingProperty("tokenType", "token_type", reader),
            refreshToken = refreshToken,
            expiresIn = expiresIn ?: throw Util.missingProperty("expiresIn", "expires_in", reader),
            scope = scope ?: throw Util.missingProperty("scope", "scope", reader),
        )
    }

    /**
     * A null value throws, so callers that need null output must wrap this adapter with
     * nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: OAuthMoshi?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("access_token")
        stringAdapter.toJson(writer, value_.accessToken)
        writer.name("token_type")
        stringAdapter.toJson(writer, value_.tokenType)
        writer.name("refresh_token")
        nullableStringAdapter.toJson(writer, value_.refreshToken)
        writer.name("expires_in")
        intAdapter.toJson(writer, value_.expiresIn)
        writer.name("scope")
        stringAdapter.toJson(writer, value_.scope)
        writer.endObject()
    }

    override fun toString(): String =
        buildString(32) {
            append("GeneratedJsonAdapter(").append("OAuthMoshi").append(')')
        }
}
