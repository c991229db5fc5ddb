/*
 * Reads and writes TaskRoboTrackMoshi as a JSON object with one key, path_points, which holds a
 * list of lists of floats. fromJson skips any other key and builds the object through the cached
 * default-arguments constructor, and it uses the mask to keep the class's default when path_points
 * is absent.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class TaskRoboTrackMoshiJsonAdapter(moshi: Moshi) : JsonAdapter<TaskRoboTrackMoshi>() {
  private val options: JsonReader.Options = JsonReader.Options.of("path_points")

  /**
   * The inner element type is boxed Float, which matches List<List<Float>> in the data class.
   */
  private val tracksAdapter: JsonAdapter<List<List<Float>?>?> = moshi.adapter<List<List<Float>?>?>(Types.newParameterizedType(List::class.java, Types.newParameterizedType(List::class.java, Float::class.javaObjectType)), kotlin.collections.emptySet(), "tracks")

  @Volatile
  private var cachedConstructor: Constructor<TaskRoboTrackMoshi>? = null

  override fun fromJson(reader: JsonReader): TaskRoboTrackMoshi {
    reader.beginObject()

    var tracks: List<List<Float>?>? = null

    var mask0 = -1

    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          tracks = tracksAdapter.fromJson(reader)
          // Clears bit 0, so -1 becomes -2 and a present path_points replaces the default even
          // when its value is null.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }

    reader.endObject()
    var constructor = cachedConstructor
    if (constructor == null) {
      // The parameters are the list, then the int mask, then the marker type that singles out the
      // synthetic constructor.
      constructor = TaskRoboTrackMoshi::class.java.getDeclaredConstructor(List::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
      cachedConstructor = constructor
    }

    return constructor.newInstance(tracks, mask0, null)
  }

  override fun toJson(writer: JsonWriter, value: TaskRoboTrackMoshi?) {
    if (value == null) throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")

    writer.beginObject()
    writer.name("path_points")
    tracksAdapter.toJson(writer, value.tracks)

    writer.endObject()
  }

  /**
   * Capacity 40 is 21 for "GeneratedJsonAdapter(", 18 for the type name and 1 for the parenthesis.
   */
  override fun toString(): String = buildString(40) {
    append("GeneratedJsonAdapter(").append("TaskRoboTrackMoshi").append(')')
  }
}
