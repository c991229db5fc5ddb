/*
 * Reads and writes one sort entry as a JSON object of five keys, all required and none nullable.
 * fromJson collects values into nullable locals in any key order and skips unknown keys. It then
 * calls the PageSortMoshi constructor directly, since no field has a default and no mask or
 * reflection is needed. toJson writes the same five keys in options order.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PageSortMoshiJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PageSortMoshi>() {
    /**
     * selectName returns the index of a key in this list, 0 for direction up to 4 for ascending,
     * and the branches in fromJson match those indexes.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("direction", "property",
            "ignoreCase", "nullHandling", "ascending")

    /**
     * One String adapter is shared by direction, property and nullHandling, while booleanAdapter
     * serves ignoreCase and ascending.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "direction")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
            emptySet(), "ignoreCase")

    override fun fromJson(reader: JsonReader): PageSortMoshi? {
        var direction: String? = null
        // The local is named property_, and error messages report that name alongside the JSON key
        // property.
        var property_: String? = null
        var ignoreCase: Boolean? = null
        var nullHandling: String? = null
        var ascending: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for any of the five keys throws at once through unexpectedNull; a
                // repeated key keeps its last value.
                0 -> {
                    // direction
                    direction = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("direction",
                            "direction", reader)
                }
                1 -> {
                    // property
                    property_ = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("property_",
                            "property", reader)
                }
                2 -> {
                    // ignoreCase
                    ignoreCase = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "ignoreCase", "ignoreCase", reader)
                }
                3 -> {
                    // nullHandling
                    nullHandling = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "nullHandling", "nullHandling", reader)
                }
                4 -> {
                    // ascending
                    ascending = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "ascending", "ascending", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Any key never seen throws through missingProperty, checked in argument order, so an
        // object holding only direction fails on property, the first missing argument.
        return PageSortMoshi(
            direction = direction ?: throw Util.missingProperty("direction", "direction", reader),
            property = property_ ?: throw Util.missingProperty("property_", "property", reader),
            ignoreCase = ignoreCase ?: throw Util.missingProperty("ignoreCase", "ignoreCase",
                    reader),
            nullHandling = nullHandling ?: throw Util.missingProperty("nullHandling", "nullHandling",
                    reader),
            ascending = ascending ?: throw Util.missingProperty("ascending", "ascending", reader))
    }

    override fun toJson(writer: JsonWriter, value_: PageSortMoshi?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // After the null check, all five keys are always written, so the output parses back
        // through fromJson.
        writer.beginObject()
        writer.name("direction")
        stringAdapter.toJson(writer, value_.direction)
        writer.name("property")
        stringAdapter.toJson(writer, value_.property)
        writer.name("ignoreCase")
        booleanAdapter.toJson(writer, value_.ignoreCase)
        writer.name("nullHandling")
        stringAdapter.toJson(writer, value_.nullHandling)
        writer.name("ascending")
        booleanAdapter.toJson(writer, value_.ascending)
        writer.endObject()
    }

    /**
     * 35 is the length of GeneratedJsonAdapter(PageSortMoshi): 21 plus 13 plus 1.
     */
    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("PageSortMoshi").append(')') }
}
