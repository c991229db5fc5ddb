/*
 * Reads and writes SmartSweepMoshi as a JSON object with the keys "dying_map" and
 * "smart_sweep_info", passing each value to an adapter taken from the Moshi instance given at
 * construction. fromJson walks the object once and collects values by option index. mask0 records
 * whether "smart_sweep_info" appeared, and that mask chooses between the primary constructor and a
 * defaults constructor found by reflection, which is cached in constructorRef after first use.
 * toJson writes both keys in a fixed order.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SmartSweepMoshiJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SmartSweepMoshi>() {
    /**
     * selectName returns a position in this list, so the order here must match the when branches
     * in fromJson: 0 is "dying_map", 1 is "smart_sweep_info", and -1 is any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("dying_map",
            "smart_sweep_info")

    private val dyingMapAdapter: JsonAdapter<MapMoshi> = moshi.adapter(MapMoshi::class.java,
            emptySet(), "dyingMapMoshi")

    private val smartSweepInfosAdapter: JsonAdapter<List<SmartSweep>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, SmartSweep::class.java),
            emptySet(), "smartSweepInfos")

    @Volatile
    private var constructorRef: Constructor<SmartSweepMoshi>? = null

    /**
     * The capacity 37 is the exact length of "GeneratedJsonAdapter(SmartSweepMoshi)": 21 + 15 + 1.
     */
    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("SmartSweepMoshi").append(')')
    }

    override fun fromJson(reader: JsonReader): SmartSweepMoshi {
        var dyingMapMoshi: MapMoshi? = null
        var smartSweepInfos: List<SmartSweep>? = null
        // Bit 1 is cleared once "smart_sweep_info" has been read
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    dyingMapMoshi = dyingMapAdapter.fromJson(reader) ?: throw Util.unexpectedNull("dyingMapMoshi",
                            "dying_map", reader)
                }
                1 -> {
                    // There is no null check here, so an explicit JSON null is kept as null and
                    // still counts as present for the mask.
                    smartSweepInfos = smartSweepInfosAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // mask0 equals 0xfffffffd only when "smart_sweep_info" was read, so both values came from
        // the JSON and the primary constructor is enough; a body holding only "dying_map" leaves
        // mask0 at -1 and takes the else branch.
        if (mask0 == 0xfffffffd.toInt()) {
            return SmartSweepMoshi(
                dyingMapMoshi = dyingMapMoshi ?: throw Util.missingProperty("dyingMapMoshi",
                    "dying_map", reader),
                smartSweepInfos = smartSweepInfos
            )
        } else {
            // Missing properties fall back to their defaults through the synthetic constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<SmartSweepMoshi> = this.constructorRef
                ?: SmartSweepMoshi::class.java.getDeclaredConstructor(MapMoshi::class.java,
                    List::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // The arguments follow the looked-up signature: the two values, then mask0 telling the
            // constructor which parameters to default, then null for the marker slot. A missing
            // "dying_map" still throws before the call.
            return localConstructor.newInstance(
                dyingMapMoshi ?: throw Util.missingProperty("dyingMapMoshi", "dying_map", reader),
                smartSweepInfos,
                mask0,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: SmartSweepMoshi?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("dying_map")
        dyingMapAdapter.toJson(writer, value_.dyingMapMoshi)
        writer.name("smart_sweep_info")
        smartSweepInfosAdapter.toJson(writer, value_.smartSweepInfos)
        writer.endObject()
    }
}
