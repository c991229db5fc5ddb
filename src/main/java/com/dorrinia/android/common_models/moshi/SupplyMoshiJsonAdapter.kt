/*
 * Converts SupplyMoshi to and from a JSON object with nested "category" and "supply" objects,
 * passing each to the adapter the Moshi instance returns for SupplyCategoryMoshi or
 * SupplyDetailMoshi. Errors raised inside a nested adapter propagate unchanged out of fromJson.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SupplyMoshiJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SupplyMoshi>() {
    private val options: JsonReader.Options = JsonReader.Options.of("category", "supply")

    private val categoryAdapter: JsonAdapter<SupplyCategoryMoshi> =
            moshi.adapter(SupplyCategoryMoshi::class.java, emptySet(), "category")

    private val supplyAdapter: JsonAdapter<SupplyDetailMoshi> =
            moshi.adapter(SupplyDetailMoshi::class.java, emptySet(), "supply")

    /**
     * The capacity 33 is the length of "GeneratedJsonAdapter(SupplyMoshi)".
     */
    override fun toString(): String = buildString(33) {
            append("GeneratedJsonAdapter(").append("SupplyMoshi").append(')') }

    /**
     * Both keys are required: a JSON null fails through unexpectedNull as soon as it is read, and
     * an absent key fails through missingProperty once the object ends. Unknown keys are skipped
     * whole, and a repeated key keeps the last value decoded.
     */
    override fun fromJson(reader: JsonReader): SupplyMoshi {
        var category: SupplyCategoryMoshi? = null
        var supply: SupplyDetailMoshi? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    category = categoryAdapter.fromJson(reader) ?: throw Util.unexpectedNull("category",
                            "category", reader)
                }
                1 -> {
                    supply = supplyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("supply",
                            "supply", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return SupplyMoshi(
            category = category ?: throw Util.missingProperty("category", "category", reader),
            supply = supply ?: throw Util.missingProperty("supply", "supply", reader)
        )
    }

    /**
     * The nested objects are written in a fixed order, category first, whatever order they were
     * read in.
     */
    override fun toJson(writer: JsonWriter, value_: SupplyMoshi?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("category")
        categoryAdapter.toJson(writer, value_.category)
        writer.name("supply")
        supplyAdapter.toJson(writer, value_.supply)
        writer.endObject()
    }
}
