/*
 * Converts UserPropertiesMoshi to and from one JSON object by hand, using a String adapter from
 * the given Moshi for the token. fromJson walks the names against options, and toJson always
 * writes the key.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * Reads and writes only "alexa_refreash_token" and ignores any other key.
 */
internal class UserPropertiesMoshiJsonAdapter(moshi: Moshi) : JsonAdapter<UserPropertiesMoshi>() {

    /**
     * selectName matches a name against this list and returns its index, so 0 is the only match.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("alexa_refreash_token")
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "alexaToken")

    override fun fromJson(reader: JsonReader): UserPropertiesMoshi {
        var alexaToken: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // If the key appears twice, the last value wins.
                0 -> alexaToken = stringAdapter.fromJson(reader)
                -1 -> {
                    // selectName returns -1 for an unknown name without consuming it, so both the
                    // name and its value are skipped.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An empty object leaves the token null.
        return UserPropertiesMoshi(alexaToken = alexaToken)
    }

    override fun toJson(writer: JsonWriter, value: UserPropertiesMoshi?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("alexa_refreash_token")
        stringAdapter.toJson(writer, value.alexaToken)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(${"UserPropertiesMoshi"})"
}
