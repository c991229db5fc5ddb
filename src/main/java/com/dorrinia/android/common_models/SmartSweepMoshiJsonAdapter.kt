/*
 * Converts SmartSweepMoshi to and from a JSON object with the keys dying_map and smart_sweep_info,
 * handing each value to an adapter taken from the given Moshi. fromJson reads the keys in any
 * order. It then builds the object through a cached constructor that takes a bitmask of omitted
 * arguments. toJson writes both keys in a fixed order.
 */
package com.dorrinia.android.common_models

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
    private val options: JsonReader.Options = JsonReader.Options.of("dying_map",
            "smart_sweep_info")

    private val dyingMapAdapter: JsonAdapter<MapMoshi> = moshi.adapter<MapMoshi>(MapMoshi::class.java,
            emptySet(), "dyingMapMoshi")

    private val smartSweepInfosAdapter: JsonAdapter<List<SmartSweep>> =
            moshi.adapter<List<SmartSweep>>(Types.newParameterizedType(List::class.java,
            SmartSweep::class.java), emptySet(), "smartSweepInfos")

    /**
     * Holds the constructor looked up on the first fromJson call, and Volatile makes the stored
     * reference visible to other threads.
     */
    @Volatile
    private var constructorRef: Constructor<SmartSweepMoshi>? = null

    override fun toString(): String = "GeneratedJsonAdapter(SmartSweepMoshi)"

    override fun fromJson(reader: JsonReader): SmartSweepMoshi {
        var dyingMapMoshi1: MapMoshi? = null
        var smartSweepInfos1: List<SmartSweep>? = null
        // All bits set marks every defaulted argument as omitted, so the constructor uses the
        // declared default for smartSweepInfos unless bit 1 is cleared.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                 -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                 0 -> {
                    dyingMapMoshi1 = dyingMapAdapter.fromJson(reader)
                                ?: throw Util.unexpectedNull("dyingMapMoshi", "dying_map",
                            reader)
                }
                 1 -> {
                    smartSweepInfos1 = smartSweepInfosAdapter.fromJson(reader)
                    // Clears bit 1: -1 and 0xfffffffd gives -3, which marks smartSweepInfos as
                    // supplied even when the JSON value was null.
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
            }
        }
        reader.endObject()
        val localConstructor: Constructor<SmartSweepMoshi> = this.constructorRef ?:
                SmartSweepMoshi::class.java.getDeclaredConstructor(MapMoshi::class.java,
                List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it }
        // A missing dying_map fails only here, after the whole object has been read, and the
        // trailing null fills the marker slot.
        return localConstructor.newInstance(
                dyingMapMoshi1 ?: throw Util.missingProperty("dyingMapMoshi", "dying_map", reader),
                smartSweepInfos1,
                mask0,
                null
        )
    }

    override fun toJson(writer: JsonWriter, value_: SmartSweepMoshi?) {
        if (value_ == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("dying_map")
        this.dyingMapAdapter.toJson(writer, value_.dyingMapMoshi)
        writer.name("smart_sweep_info")
        this.smartSweepInfosAdapter.toJson(writer, value_.smartSweepInfos)
        writer.endObject()
    }
}
