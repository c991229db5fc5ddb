/*
 * Converts MapPoseMoshi to and from a JSON object with six float keys. fromJson reads keys in any
 * order, skips unknown ones, and records in a bit mask which fields it saw. If all six appeared it
 * calls the primary constructor directly. Otherwise it calls Kotlin's defaults constructor through
 * reflection, cached in constructorRef, so absent keys take the class defaults. toJson writes all
 * six keys in a fixed order.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * @see [[MapPoseMoshi]]
 */
class MapPoseMoshiJsonAdapter(moshi: Moshi) : JsonAdapter<MapPoseMoshi>() {
  /**
   * Index order here must match the when branches in fromJson, x being 0 through pitch 5, so
   * reordering one means reordering the other.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("x", "y", "z", "yaw", "roll",
      "pitch")

  /**
   * One float adapter serves all six fields. A JSON null for any of them ends in an exception
   * rather than a default.
   */
  private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.java, emptySet(), "x")

  /**
   * Cached reflective constructor. Volatile makes a value stored by one thread visible to others,
   * and a race only means the lookup runs twice.
   */
  @Volatile
  private var constructorRef: Constructor<MapPoseMoshi>? = null

  override fun fromJson(reader: JsonReader): MapPoseMoshi {
    var x = 0f
    var y = 0f
    var z = 0f
    var yaw = 0f
    var roll = 0f
    var pitch = 0f
    // Starts with every bit set. Each field read clears its bit, x bit 0 through pitch bit 5, so a
    // bit still set marks a field left at its default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          x = floatAdapter.fromJson(
              reader) ?: throw Util.unexpectedNull("x", "x", reader)
          mask0 = mask0 and 0x1.inv()
        }
        1 -> {
          y = floatAdapter.fromJson(
              reader) ?: throw Util.unexpectedNull("y", "y", reader)
          mask0 = mask0 and 0x2.inv()
        }
        2 -> {
          z = floatAdapter.fromJson(
              reader) ?: throw Util.unexpectedNull("z", "z", reader)
          mask0 = mask0 and 0x4.inv()
        }
        3 -> {
          yaw = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("yaw",
              "yaw", reader)
          mask0 = mask0 and 0x8.inv()
        }
        4 -> {
          roll = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("roll",
              "roll", reader)
          mask0 = mask0 and 0x10.inv()
        }
        5 -> {
          pitch = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("pitch",
              "pitch", reader)
          mask0 = mask0 and 0x20.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffffc0 is -1 with the low six bits cleared, meaning all six keys were seen. Example:
    // JSON with only x and yaw clears bits 0 and 3, leaving 0xfffffff6, so the reflective branch
    // runs.
    return if (mask0 == 0xffffffc0.toInt()) {
      MapPoseMoshi(
          x = x,
          y = y,
          z = z,
          yaw = yaw,
          roll = roll,
          pitch = pitch
      )
    } else {
      // Looks up the synthetic constructor taking six primitive floats, the int mask and the
      // marker type. Set mask bits tell it which arguments to replace with declared defaults.
      val localConstructor: Constructor<MapPoseMoshi> = this.constructorRef ?:
          MapPoseMoshi::class.java.getDeclaredConstructor(Float::class.javaPrimitiveType,
              Float::class.javaPrimitiveType, Float::class.javaPrimitiveType,
              Float::class.javaPrimitiveType, Float::class.javaPrimitiveType,
              Float::class.javaPrimitiveType, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Local values go in positionally. Where a mask bit is set, the passed 0f is ignored in
      // favour of the default, and the trailing null fills the marker parameter.
      localConstructor.newInstance(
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
  }

  override fun toJson(writer: JsonWriter, value_: MapPoseMoshi?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("x")
    floatAdapter.toJson(writer, value_.x)
    writer.name("y")
    floatAdapter.toJson(writer, value_.y)
    writer.name("z")
    floatAdapter.toJson(writer, value_.z)
    writer.name("yaw")
    floatAdapter.toJson(writer, value_.yaw)
    writer.name("roll")
    floatAdapter.toJson(writer, value_.roll)
    writer.name("pitch")
    floatAdapter.toJson(writer, value_.pitch)
    writer.endObject()
  }

  /**
   * Capacity 34 is the exact length of the built text: 21 for the prefix, 12 for the class name
   * and 1 for the bracket.
   */
  override fun toString(): String = buildString(34) {
    append("GeneratedJsonAdapter(").append("MapPoseMoshi").append(')')
  }
}
