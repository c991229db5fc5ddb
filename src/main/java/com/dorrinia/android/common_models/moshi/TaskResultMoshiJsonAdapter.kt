/*
 * Converts between JSON objects and TaskResultMoshi, handing each nested value to a delegate
 * adapter obtained from Moshi once at construction. fromJson reads keys in any order into locals
 * and keeps a bit mask of the defaultable constructor parameters that were supplied; only
 * robotrack changes it. After the object closes, the mask selects either the plain constructor or
 * a reflectively found defaults constructor that is cached. explorer_map is the only required key,
 * and exploreMapData never appears in JSON.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class TaskResultMoshiJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<TaskResultMoshi>() {
  private val options: JsonReader.Options = JsonReader.Options.of("explorer_map", "robotrack",
      "dock_pose", "sweep_regions", "tracks", "smart_sweep")

  private val exploreMapAdapter: JsonAdapter<MapMoshi> = moshi.adapter(MapMoshi::class.java,
      emptySet(), "exploreMap")

  private val robotrackAdapter: JsonAdapter<TaskRoboTrackMoshi?> = moshi.adapter(TaskRoboTrackMoshi::class.java, emptySet(), "robotrack")

  private val dockPoseAdapter: JsonAdapter<MapPoseMoshi?> = moshi.adapter(MapPoseMoshi::class.java,
      emptySet(), "dockPose")

  private val sweptRegionsAdapter: JsonAdapter<List<MapRegionMoshi>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, MapRegionMoshi::class.java),
      emptySet(), "sweptRegions")

  private val trackSweepAdapter: JsonAdapter<List<MapPointFMoshi>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, MapPointFMoshi::class.java),
      emptySet(), "trackSweep")

  private val smartSweepsAdapter: JsonAdapter<SmartSweepMoshi?> =
      moshi.adapter(SmartSweepMoshi::class.java, emptySet(), "smartSweeps")

  @Volatile
  private var constructorRef: Constructor<TaskResultMoshi>? = null

  public override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("TaskResultMoshi").append(')') }

  public override fun fromJson(reader: JsonReader): TaskResultMoshi {
    var exploreMap: MapMoshi? = null
    var robotrack: TaskRoboTrackMoshi? = null
    var dockPose: MapPoseMoshi? = null
    var sweptRegions: List<MapRegionMoshi>? = null
    var trackSweep: List<MapPointFMoshi>? = null
    var smartSweeps: SmartSweepMoshi? = null
    // Every bit starts set, meaning use the default; a bit is cleared once its parameter receives
    // a parsed value. Bit 1 belongs to robotrack, the second constructor parameter.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            // JSON null here throws at once, while an absent explorer_map is only reported after
            // the object ends.
            exploreMap = exploreMapAdapter.fromJson(reader) ?: throw
                Util.unexpectedNull("exploreMap", "explorer_map", reader)

        }
        1 -> { robotrack = robotrackAdapter.fromJson(reader)
          // Clears bit 1 whether the value is an object or JSON null; either way robotrack counts
          // as supplied.
          mask0 = mask0 and 0x00000002.inv()
        }
        // dockPose, sweptRegions, trackSweep and smartSweeps have no defaults, so they stay null
        // when absent and never touch the mask.
        2 -> {
          dockPose = dockPoseAdapter.fromJson(reader)
        }
        3 -> {
          sweptRegions = sweptRegionsAdapter.fromJson(reader)
        }
        4 -> {
          trackSweep = trackSweepAdapter.fromJson(reader)
        }
        5 -> {
          smartSweeps = smartSweepsAdapter.fromJson(reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffffd is -1 with only bit 1 cleared. Example: with robotrack present, mask0 = -1 and ~2
    // = -3, which matches, so the plain constructor runs and exploreMapData keeps its default;
    // with robotrack absent, mask0 stays -1 and the reflective branch runs.
    if (mask0 == 0xfffffffd.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return TaskResultMoshi(
          exploreMap = exploreMap ?: throw Util.missingProperty("exploreMap", "explorer_map",
              reader),
          robotrack = robotrack,
          dockPose = dockPose,
          sweptRegions = sweptRegions,
          trackSweep = trackSweep,
          smartSweeps = smartSweeps
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?: TaskResultMoshi::class.java.getDeclaredConstructor(
          MapMoshi::class.java, TaskRoboTrackMoshi::class.java, MapPoseMoshi::class.java, List::class.java,
          List::class.java, SmartSweepMoshi::class.java, ByteArray::class.java,
              Int::class.javaPrimitiveType,  Util.DEFAULT_CONSTRUCTOR_MARKER)
            .also { this.constructorRef = it }
      // exploreMap is checked while the arguments are built, so missingProperty is thrown before
      // the constructor runs. mask0 can only be -1 here, so bits 1 and 6 are set and robotrack and
      // exploreMapData take their declared defaults.
      return localConstructor.newInstance(
          exploreMap ?: throw Util.missingProperty("exploreMap", "explorer_map", reader),
          robotrack,
          dockPose,
          sweptRegions,
          trackSweep,
          smartSweeps,
          null, // exploreMapData, left to its default
          mask0,  // mask for parameters that support defaults
          null  // marker object
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value: TaskResultMoshi?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Writes the six JSON keys in a fixed order; exploreMapData is @Transient and has no key.
    writer.beginObject()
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
}
