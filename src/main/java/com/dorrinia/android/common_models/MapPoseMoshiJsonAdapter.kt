/*
 * Converts MapPoseMoshi to and from a JSON object whose six float keys match the property names.
 * fromJson records which keys it saw in a bitmask. It then builds the object through a reflected
 * constructor that fills every unseen property from the class defaults, caching that constructor
 * after first use. toJson always writes all six keys in a fixed order.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class MapPoseMoshiJsonAdapter(
  moshi: Moshi
) : JsonAdapter<MapPoseMoshi>() {
  private val options: JsonReader.Options = JsonReader.Options.of("x", "y", "z", "yaw", "roll",
      "pitch")

  private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.java, emptySet(), "x")

  @Volatile
  private var constructorRef: Constructor<MapPoseMoshi>? = null

  override fun fromJson(reader: JsonReader): MapPoseMoshi {
    var x: Float? = 0f
    var y: Float? = 0f
    var z: Float? = 0f
    var yaw: Float? = 0f
    var roll: Float? = 0f
    var pitch: Float? = 0f
    // Bit i stays set while the i-th option is unread, and reading a key clears its bit; for
    // example, reading only x and yaw leaves 0xfffffff6, so y, z, roll and pitch take their
    // defaults.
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
          // A key present with a JSON null throws rather than falling back to 0, unlike an absent
          // key.
          x = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("x", "x", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          y = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("y", "y", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          z = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("z", "z", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          yaw = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("yaw", "yaw", reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          roll = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("roll", "roll", reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          pitch = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pitch", "pitch",
              reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
      }
    }
    reader.endObject()
    // Reflectively invoke the synthetic defaults constructor
    @Suppress("UNCHECKED_CAST")
    val localConstructor = this.constructorRef ?:
        MapPoseMoshi::class.java.getDeclaredConstructor(Float::class.javaPrimitiveType,
            Float::class.javaPrimitiveType, Float::class.javaPrimitiveType,
            Float::class.javaPrimitiveType, Float::class.javaPrimitiveType,
            Float::class.javaPrimitiveType, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER)
            .also { this.constructorRef = it }
    // Arguments follow the parameter types looked up above: six floats, the bitmask, then null for
    // the marker.
    return localConstructor.newInstance(
        x,
        y,
        z,
        yaw,
        roll,
        pitch,
        mask0,
        null
    )
  }

  /**
   * Passing null throws, so nullable values need this adapter wrapped with nullSafe().
   */
  override fun toJson(writer: JsonWriter, value: MapPoseMoshi?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("x")
    floatAdapter.toJson(writer, value.x)
    writer.name("y")
    floatAdapter.toJson(writer, value.y)
    writer.name("z")
    floatAdapter.toJson(writer, value.z)
    writer.name("yaw")
    floatAdapter.toJson(writer, value.yaw)
    writer.name("roll")
    floatAdapter.toJson(writer, value.roll)
    writer.name("pitch")
    floatAdapter.toJson(writer, value.pitch)
    writer.endObject()
  }

  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("MapPoseMoshi").append(')') }
}
