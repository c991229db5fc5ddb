/*
 * Reads and writes SupplyCategoryMoshi as a JSON object with the keys category_id and name,
 * handing each value to an Int or String adapter from the given Moshi. fromJson accepts the keys
 * in any order, skips unknown ones and builds the object only after the closing brace. toJson
 * always writes both keys.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SupplyCategoryMoshiJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SupplyCategoryMoshi>() {
    private val options: JsonReader.Options = JsonReader.Options.of("category_id", "name")

    private val categoryIdAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaPrimitiveType,
            emptySet(), "categoryId")

    private val categoryNameAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "categoryName")

    override fun toString(): String = "GeneratedJsonAdapter(SupplyCategoryMoshi)"

    override fun fromJson(reader: JsonReader): SupplyCategoryMoshi {
        // These nullable holders record which keys were seen, and a key that appears twice keeps
        // its last value.
        var categoryId1: Int? = null
        var categoryName1: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                 -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                 0 -> {
                    // An explicit JSON null fails here with unexpectedNull, while a missing key
                    // fails later with missingProperty.
                    categoryId1 = categoryIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull("categoryId",
                            "category_id", reader)
                }
                 1 -> {
                    categoryName1 = categoryNameAdapter.fromJson(reader) ?: throw Util.unexpectedNull("categoryName",
                            "name", reader)
                }
            }
        }
        reader.endObject()
        // The constructor is called directly because neither property declares a default.
        return SupplyCategoryMoshi(
                categoryId = categoryId1 ?: throw Util.missingProperty("categoryId", "category_id", reader),
                categoryName = categoryName1 ?: throw Util.missingProperty("categoryName", "name", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: SupplyCategoryMoshi?) {
        if (value_ == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("category_id")
        this.categoryIdAdapter.toJson(writer, value_.categoryId)
        writer.name("name")
        this.categoryNameAdapter.toJson(writer, value_.categoryName)
        writer.endObject()
    }
}
