/*
 * Converts SupplyCategoryMoshi to and from a JSON object whose keys "category_id" and "name" map
 * to categoryId and categoryName, using Int and String adapters from the supplied Moshi. fromJson
 * accepts the keys in any order and ignores unknown ones, and toJson always writes both.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SupplyCategoryMoshiJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SupplyCategoryMoshi>() {
    private val options: JsonReader.Options = JsonReader.Options.of("category_id", "name")

    private val categoryIdAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
            emptySet(), "categoryId")

    private val categoryNameAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "categoryName")

    /**
     * The capacity 41 equals the length of "GeneratedJsonAdapter(SupplyCategoryMoshi)".
     */
    override fun toString(): String = buildString(41) {
        append("GeneratedJsonAdapter(").append("SupplyCategoryMoshi").append(')')
    }

    /**
     * A repeated key overwrites the earlier value. A key present with JSON null fails at once
     * through unexpectedNull, while an absent key fails only after the object is closed, through
     * missingProperty; both raise a JsonDataException naming the Kotlin property and the JSON key.
     */
    override fun fromJson(reader: JsonReader): SupplyCategoryMoshi {
        var categoryId: Int? = null
        var categoryName: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    categoryId = categoryIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull("categoryId",
                            "category_id", reader)
                }
                1 -> categoryName = categoryNameAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("categoryName", "name", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return SupplyCategoryMoshi(
            categoryId = categoryId ?: throw Util.missingProperty("categoryId", "category_id",
                    reader),
                    categoryName = categoryName ?: throw Util.missingProperty("categoryName","name",
            reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: SupplyCategoryMoshi?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("category_id")
        categoryIdAdapter.toJson(writer, value_.categoryId)
        writer.name("name")
        categoryNameAdapter.toJson(writer, value_.categoryName)
        writer.endObject()
    }
}
