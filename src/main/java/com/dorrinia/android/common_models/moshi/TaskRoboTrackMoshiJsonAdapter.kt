/*
 * Converts between JSON objects and TaskRoboTrackMoshi, whose single key path_points holds a
 * nested list of floats. fromJson records in a one-bit mask whether that key appeared, then builds
 * the object either directly or through a reflectively found defaults constructor that is cached
 * for reuse.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class TaskRoboTrackMoshiJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<TaskRoboTrackMoshi>() {
  private val options: JsonReader.Options = JsonReader.Options.of("path_points")

  /**
   * Built from nested parameterized types so that Moshi decodes each inner array element as a
   * boxed Float.
   */
  private val tracksAdapter: JsonAdapter<List<List<Float>>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Types.newParameterizedType(List::class.java, Float::class.javaObjectType)),
      emptySet(), "tracks")

  @Volatile
  private var constructorRef: Constructor<TaskRoboTrackMoshi>? = null

  public override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("TaskRoboTrackMoshi").append(')') }

  public override fun fromJson(reader: JsonReader): TaskRoboTrackMoshi {
    var tracks: List<List<Float>>? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          tracks = tracksAdapter.fromJson(reader)
          // Clears bit 0, belonging to the only defaultable parameter, even when the value is JSON
          // null.
          mask0 = mask0 and 0x00000001.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: with the key present, mask0 = -1 and ~1 = -2, which equals 0xfffffffe, so the plain
    // constructor runs; with the key absent, mask0 stays -1 and the defaults constructor supplies
    // tracks' default of null.
    if (mask0 == 0xfffffffe.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return TaskRoboTrackMoshi(
          tracks = tracks
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?: TaskRoboTrackMoshi::class.java.getDeclaredConstructor(
          List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            .also { this.constructorRef = it }
      // Reached only with mask0 = -1; the trailing null fills the marker parameter that the
      // defaults constructor requires.
      return localConstructor.newInstance(
          tracks,
          mask0,  // mask for parameters that support defaults
          null  // marker object
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value: TaskRoboTrackMoshi?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("path_points")
    tracksAdapter.toJson(writer, value.tracks)
    writer.endObject()
  }
}
