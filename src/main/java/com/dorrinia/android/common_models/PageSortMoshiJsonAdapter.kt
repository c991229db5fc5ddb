/*
 * Reads and writes PageSortMoshi as a JSON object whose keys match its property names. fromJson
 * gathers each known key into a nullable local and skips unknown keys. Only after the object
 * closes does it check that all five keys were seen, so key order does not matter. A key given
 * twice keeps its last value. One shared string adapter and one shared boolean adapter serve every
 * field.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PageSortMoshiJsonAdapter(moshi: Moshi) : JsonAdapter<PageSortMoshi>() {
    /**
     * The order of keys here sets the indexes that selectName returns, so cases 0 to 4 below must
     * stay in step with it.
     */
    private val options = JsonReader.Options.of(
        "direction",
        "property",
        "ignoreCase",
        "nullHandling",
        "ascending"
    )
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "direction")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet(), "ignoreCase")

    override fun fromJson(reader: JsonReader): PageSortMoshi {
        var direction: String? = null
        var property: String? = null
        var ignoreCase: Boolean? = null
        var nullHandling: String? = null
        var ascending: Boolean? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for any field fails at once and names the field, rather than waiting
                // for the missing-key check.
                0 -> direction = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("direction", "direction", reader)
                1 -> property = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("property", "property", reader)
                2 -> ignoreCase = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ignoreCase", "ignoreCase", reader)
                3 -> nullHandling = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("nullHandling", "nullHandling", reader)
                4 -> ascending = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("ascending", "ascending", reader)
                -1 -> {
                    // An unknown key makes selectName return -1. Its name and value are both
                    // skipped so the loop resumes at the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key that never appeared leaves its local null and throws missingProperty. For example,
        // an object without "ascending" fails here even if the other four keys were read.
        return PageSortMoshi(
            direction = direction ?: throw Util.missingProperty("direction", "direction", reader),
            property = property ?: throw Util.missingProperty("property", "property", reader),
            ignoreCase = ignoreCase ?: throw Util.missingProperty("ignoreCase", "ignoreCase", reader),
            nullHandling = nullHandling ?: throw Util.missingProperty("nullHandling", "nullHandling", reader),
            ascending = ascending ?: throw Util.missingProperty("ascending", "ascending", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: PageSortMoshi?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("direction")
        stringAdapter.toJson(writer, value.direction)
        writer.name("property")
        stringAdapter.toJson(writer, value.property)
        writer.name("ignoreCase")
        booleanAdapter.toJson(writer, value.ignoreCase)
        writer.name("nullHandling")
        stringAdapter.toJson(writer, value.nullHandling)
        writer.name("ascending")
        booleanAdapter.toJson(writer, value.ascending)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(PageSortMoshi)"
}
