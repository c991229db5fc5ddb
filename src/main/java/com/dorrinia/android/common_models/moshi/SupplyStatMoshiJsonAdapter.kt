/*
 * Converts SupplyStatMoshi to and from a JSON object with the single key "stats". The list itself
 * is handled by a List<SupplyMoshi> adapter, which is taken from the Moshi instance given at
 * construction. Reading collects the field while scanning keys and builds the object only after
 * the closing brace. Writing emits that one key.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class SupplyStatMoshiJsonAdapter(moshi: Moshi) : JsonAdapter<SupplyStatMoshi>() {

    private val options: JsonReader.Options = JsonReader.Options.of("stats")
    private val statAdapter: JsonAdapter<List<SupplyMoshi>> = moshi.adapter(Types.newParameterizedType(
			    List::class.java, SupplyMoshi::class.java),
			    emptySet(), "stat")

    override fun fromJson(reader: JsonReader): SupplyStatMoshi {
        var stat: List<SupplyMoshi>? = null
            
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for stats throws at once, and a repeated key keeps the last value.
                0 -> stat = statAdapter.fromJson(reader) ?: throw Util.unexpectedNull("stat", "stats", reader)
                -1 -> {
                    // Unknown keys are skipped along with their values, so extra fields don't fail
                    // parsing.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return SupplyStatMoshi(
            stat = stat ?: throw Util.missingProperty("stat", "stats", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: SupplyStatMoshi?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("stats")
        statAdapter.toJson(writer, value.stat)
        writer.endObject()
    }
    
    override fun toString(): String = "GeneratedJsonAdapter(${"SupplyStatMoshi"})"
}
