/*
 * Converts JSON objects to TaskResultMoshi and back with Moshi, handing each of six keys to an
 * adapter obtained once from the Moshi instance at construction. fromJson reads the keys in any
 * order into locals and skips unknown keys. It then builds the object through the Kotlin
 * default-arguments constructor, found by reflection and cached, and passes a bit mask that tells
 * the constructor which defaults to apply. explorer_map is the only key that must be present and
 * non-null, and toJson writes all six keys in a fixed order.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class TaskResultMoshiJsonAdapter(moshi: Moshi) : JsonAdapter<TaskResultMoshi>() {
  /**
   * The index of each name is the value selectName returns, so this order must match the when
   * branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("explorer_map", "robotrack",
      "dock_pose", "sweep_regions", "tracks", "smart_sweep")

  private val exploreMapAdapter: JsonAdapter<MapMoshi> = moshi.adapter<MapMoshi>(MapMoshi::class.java, kotlin.collections.emptySet(), "exploreMap")
  private val robotrackAdapter: JsonAdapter<TaskRoboTrackMoshi> = moshi.adapter<TaskRoboTrackMoshi>(TaskRoboTrackMoshi::class.java, kotlin.collections.emptySet(), "robotrack")
  private val dockPoseAdapter: JsonAdapter<MapPoseMoshi?> = moshi.adapter<MapPoseMoshi?>(MapPoseMoshi::class.java, kotlin.collections.emptySet(), "dockPose")
  private val sweptRegionsAdapter: JsonAdapter<List<MapRegionMoshi>?> = moshi.adapter<List<MapRegionMoshi>?>(Types.newParameterizedType(List::class.java, MapRegionMoshi::class.java), kotlin.collections.emptySet(), "sweptRegions")
  private val trackSweepAdapter: JsonAdapter<List<MapPointFMoshi>?> = moshi.adapter<List<MapPointFMoshi>?>(Types.newParameterizedType(List::class.java, MapPointFMoshi::class.java), kotlin.collections.emptySet(), "trackSweep")
  private val smartSweepsAdapter: JsonAdapter<SmartSweepMoshi?> = moshi.adapter<SmartSweepMoshi?>(SmartSweepMoshi::class.java, kotlin.collections.emptySet(), "smartSweeps")

  /**
   * Filled on the first fromJson call; concurrent first calls may each look it up, and either
   * result works since both find equivalent constructors.
   */
  @Volatile
  private var cachedConstructor: Constructor<TaskResultMoshi>? = null

  override fun fromJson(reader: JsonReader): TaskResultMoshi {
    reader.beginObject()

    var exploreMap: MapMoshi? = null
    var robotrack: TaskRoboTrackMoshi? = null
    var dockPose: MapPoseMoshi? = null
    var sweepRegions: List<MapRegionMoshi>? = null
    var tracks: List<MapPointFMoshi>? = null
    var smartSweep: SmartSweepMoshi? = null

    // Mask for the synthetic constructor: a set bit makes it use that parameter's default, so all
    // bits start set and a key's bit is cleared once that key is read.
    var mask0 = -1

    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          exploreMap = exploreMapAdapter.fromJson(reader)
          // An explicit JSON null fails here, while an absent key is caught after the loop by
          // missingProperty.
          if (exploreMap == null) {
            throw Util.unexpectedNull("exploreMap", "explorer_map", reader)
          }
        }
        1 -> {
          robotrack = robotrackAdapter.fromJson(reader)
          // Clears bit 1, so -1 (0xFFFFFFFF) becomes -3 (0xFFFFFFFD) and the constructor takes
          // robotrack as read instead of its default.
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> dockPose = dockPoseAdapter.fromJson(reader)
        3 -> sweepRegions = sweptRegionsAdapter.fromJson(reader)
        4 -> tracks = trackSweepAdapter.fromJson(reader)
        5 -> smartSweep = smartSweepsAdapter.fromJson(reader)
        -1 -> {
          // selectName gives -1 for names outside options; both the name and its value are
          // consumed, so unknown keys are ignored without breaking the read position.
          reader.skipName()
          reader.skipValue()
        }
      }
    }

    reader.endObject()
    var constructor = cachedConstructor
    if (constructor == null) {
      // Signature of the synthetic constructor: the seven declared parameters, then the int mask
      // and the marker type that distinguishes it from the public constructor.
      constructor = TaskResultMoshi::class.java.getDeclaredConstructor(MapMoshi::class.java,
          TaskRoboTrackMoshi::class.java, MapPoseMoshi::class.java, List::class.java, List::class.java,
          SmartSweepMoshi::class.java, ByteArray::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER)
      cachedConstructor = constructor
    }

    if (exploreMap == null) throw Util.missingProperty("exploreMap", "explorer_map", reader)

    // The seventh argument is passed as null, and the last null fills the marker slot.
    return constructor.newInstance(exploreMap, robotrack, dockPose, sweepRegions, tracks,
        smartSweep, null, mask0,
        null)
  }

  override fun toJson(writer: JsonWriter, value: TaskResultMoshi?) {
    // Callers that need null output wrap the adapter with nullSafe(), which writes null without
    // reaching this method.
    if (value == null) throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")

    writer.beginObject()
    // name() is called for every key regardless of the value, in the same order as options.
    writer.name("explorer_map")
    exploreMapAdapter.toJson(writer, value.exploreMap)

    writer.name("robotrack")
    robotrackAdapter.toJson(writer, value.robotrack)

    writer.name("dock_pose")
    dockPoseAdapter.toJson(writer, value.dockPose)

    writer.name("sweep_regions")
    sweptRegionsAdapter.toJson(writer, value.sweptRegions)

    writer.name("tracks")
    trackSweepAdapter.toJson(writer, value.trackSweep)

    writer.name("smart_sweep")
    smartSweepsAdapter.toJson(writer, value.smartSweeps)

    writer.endObject()
  }

  /**
   * Capacity 37 is the exact result length: 21 for "GeneratedJsonAdapter(", 15 for the type name
   * and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(37) {
    append("GeneratedJsonAdapter(").append("TaskResultMoshi").append(')')
  }
}
