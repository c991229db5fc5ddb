/*
 * Reads and writes SmartSweepInfo as a JSON object with one optional rooms key. fromJson decodes
 * rooms through a list adapter and clears bit 0 of mask0 when the key appears. It then calls the
 * cached reflective defaults constructor, so an absent key falls back to the declared default.
 * toJson always writes rooms, even when it is null.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("unused")
@OptIn(ExperimentalStdlibApi::class)
public class SmartSweepInfoJsonAdapter(moshi: Moshi) : JsonAdapter<SmartSweepInfo>() {
    private val options: JsonReader.Options = JsonReader.Options.of("rooms")

    /**
     * Built from a parameterized type, so Moshi decodes each element with its adapter for
     * ScheduleRegionData.
     */
    private val roomsAdapter: JsonAdapter<List<ScheduleRegionData>?> = moshi.adapter(Types.newParameterizedType(List::class.java, ScheduleRegionData::class.java),
            emptySet(), "rooms")

    @Volatile
    private var constructorRef: Constructor<SmartSweepInfo>? = null

    public override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("SmartSweepInfo").append(')') }

    public override fun fromJson(reader: JsonReader): SmartSweepInfo {
        reader.beginObject()
        var rooms: List<ScheduleRegionData>? = null
        // A cleared bit marks a parameter read from JSON; a set bit uses the constructor default.
        var mask0 = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    rooms = roomsAdapter.fromJson(reader)
                    // A present key clears bit 0 even when its value is JSON null, so null is
                    // passed instead of the default.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
            }
        }
        reader.endObject()
        // The signature is the single List parameter, the int mask and the marker; the result is
        // cached in constructorRef after the first lookup.
        val localConstructor: Constructor<SmartSweepInfo> = this.constructorRef ?:
                SmartSweepInfo::class.java.getDeclaredConstructor(List::class.java,
                Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it }
        // With no rooms key, mask0 stays -1, so the constructor applies the default for rooms.
        return localConstructor.newInstance(
                rooms,
                mask0,
                /* DefaultConstructorMarker */ null
        )
    }

    public override fun toJson(writer: JsonWriter, value_: SmartSweepInfo?) {
        if (value_ == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("rooms")
        roomsAdapter.toJson(writer, value_.rooms)
        writer.endObject()
    }
}
