/*
 * Converts MapMoshi values to and from JSON objects whose keys (map_id, kind, v_walls, dock_pose
 * and others) differ from the Kotlin property names. fromJson reads the keys in any order into
 * local nullable variables, then builds the result through a reflected default-argument
 * constructor that takes a bit mask, so an absent v_walls can fall back to the parameter's default
 * while a missing required key throws. toJson writes all nineteen keys in one fixed order. The
 * sub-adapters are resolved once from the given Moshi and shared by both directions.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class MapMoshiJsonAdapter(moshi: Moshi) : JsonAdapter<MapMoshi>() {
  /**
   * selectName returns the position of a key in this list, so the order here must match the
   * numbered branches in fromJson; a new key has to be appended in both places, and in toJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("map_id", "kind", "type",
      "size", "resource_key", "checksum", "realX", "realY", "resolutionX", "resolutionY",
      "dimensionX", "dimensionY", "v_walls", "v_areas", "v_forbidden_areas", "pose", "dock_pose",
      "created", "last_updated")

  /**
   * One adapter per value type is shared by every property of that type: stringAdapter by seven
   * string fields, poseAdapter by pose and dockPose, stringListAdapter by both area lists.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "mapId")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "size")

  private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.javaPrimitiveType,
      emptySet(), "realX")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "dimensionX")

  private val virtualWallsAdapter: JsonAdapter<List<MapVirtualWallMoshi>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, MapVirtualWallMoshi::class.java),
      emptySet(), "virtualWalls")

  private val stringListAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "sweepAreas")

  private val poseAdapter: JsonAdapter<MapPoseMoshi> = moshi.adapter(MapPoseMoshi::class.java,
      emptySet(), "pose")

  @Volatile
  private var constructorRef: Constructor<MapMoshi>? = null

  override fun fromJson(reader: JsonReader): MapMoshi {
    var mapId: String? = null
    var kind: String? = null
    var type: String? = null
    var size: Long? = null
    var resourceKey: String? = null
    var checksum: String? = null
    var realX: Float? = null
    var realY: Float? = null
    var resolutionX: Float? = null
    var resolutionY: Float? = null
    var dimensionX: Int? = null
    var dimensionY: Int? = null
    var virtualWalls: List<MapVirtualWallMoshi>? = null
    var sweepAreas: List<String>? = null
    var forbiddenAreas: List<String>? = null
    var pose: MapPoseMoshi? = null
    var dockPose: MapPoseMoshi? = null
    var created: String? = null
    var lastUpdated: String? = null
    // Starts with all bits set, so the synthetic constructor treats every defaultable parameter as
    // not supplied unless its bit is cleared below.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A key that is present with a JSON null throws unexpectedNull here, while a key that
        // never appears is reported later by missingProperty, so the two cases give different
        // errors.
        0 -> mapId = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("mapId", "map_id", reader)
        1 -> kind = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mapKind", "kind",
            reader)
        2 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mapType", "type",
            reader)
        3 -> size = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("size", "size",
            reader)
        4 -> resourceKey = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("resourceKey", "resource_key", reader)
        5 -> checksum = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("checksum", "checksum", reader)
        6 -> realX = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("realX", "realX",
            reader)
        7 -> realY = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("realY", "realY",
            reader)
        8 -> resolutionX = floatAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("resolutionX", "resolutionX", reader)
        9 -> resolutionY = floatAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("resolutionY", "resolutionY", reader)
        10 -> {
          dimensionX = intAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("dimensionX", "dimensionX", reader)
        }
        11 -> dimensionY = intAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("dimensionY", "dimensionY", reader)
        12 -> {
          virtualWalls = virtualWallsAdapter.fromJson(reader)
          // Clears bit 12, which matches virtualWalls' position as the thirteenth constructor
          // parameter, so the parsed value (even an explicit null) is passed through; if v_walls
          // is absent the bit stays set and the parameter's default applies.
          mask0 = mask0 and 0xffffefff.toInt()
        }
        // The list and pose fields accept null and need no presence check, so they stay null when
        // absent and no mask bit is changed for them.
        13 -> sweepAreas = stringListAdapter.fromJson(reader)
        14 -> forbiddenAreas = stringListAdapter.fromJson(reader)
        15 -> pose = poseAdapter.fromJson(reader)
        16 -> dockPose = poseAdapter.fromJson(reader)
        17 -> created = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("created", "created", reader)
        18 -> lastUpdated = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("lastUpdated", "last_updated", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }

    // The object is closed before any required-field check, so errors for absent keys are raised
    // only after the whole object has been consumed.
    reader.endObject()
    var localConstructor: Constructor<MapMoshi>? = constructorRef
    if (localConstructor == null) {
      // The lookup matches the synthetic constructor: nineteen property types, then an Int mask
      // and the DefaultConstructorMarker, which is passed as null below.
      localConstructor = MapMoshi::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, String::class.java, Long::class.javaPrimitiveType, String::class.java,
          String::class.java, Float::class.javaPrimitiveType, Float::class.javaPrimitiveType,
          Float::class.javaPrimitiveType, Float::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, List::class.java, List::class.java, List::class.java,
          MapPoseMoshi::class.java, MapPoseMoshi::class.java, String::class.java, String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
      this.constructorRef = localConstructor
    }
    // Required values are checked in argument order, so with several keys absent the error names
    // the first one, for example map_id before kind.
    return localConstructor.newInstance(
        mapId ?: throw Util.missingProperty("mapId", "map_id", reader),
        kind ?: throw Util.missingProperty("mapKind", "kind", reader),
        type ?: throw Util.missingProperty("mapType", "type", reader),
        size ?: throw Util.missingProperty("size", "size", reader),
        resourceKey ?: throw Util.missingProperty("resourceKey", "resource_key", reader),
        checksum ?: throw Util.missingProperty("checksum", "checksum", reader),
        realX ?: throw Util.missingProperty("realX", "realX", reader),
        realY ?: throw Util.missingProperty("realY", "realY", reader),
        resolutionX ?: throw Util.missingProperty("resolutionX", "resolutionX", reader),
        resolutionY ?: throw Util.missingProperty("resolutionY", "resolutionY", reader),
        dimensionX ?: throw Util.missingProperty("dimensionX", "dimensionX", reader),
        dimensionY ?: throw Util.missingProperty("dimensionY", "dimensionY", reader),
        virtualWalls,
        sweepAreas,
        forbiddenAreas,
        pose,
        dockPose,
        created ?: throw Util.missingProperty("created", "created", reader),
        lastUpdated ?: throw Util.missingProperty("lastUpdated", "last_updated", reader),
        mask0,
        null)
  }

  /**
   * A null top-level value is rejected; callers that need null support must use nullSafe().
   */
  override fun toJson(writer: JsonWriter, value: MapMoshi?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }

    // Nullable fields go through the same adapters, so a null list or pose is written as a JSON
    // null or dropped, depending on the writer's serializeNulls setting.
    writer.beginObject()
    writer.name("map_id")
    stringAdapter.toJson(writer, value.mapId)
    writer.name("kind")
    stringAdapter.toJson(writer, value.mapKind)
    writer.name("type")
    stringAdapter.toJson(writer, value.mapType)
    writer.name("size")
    longAdapter.toJson(writer, value.size)
    writer.name("resource_key")
    stringAdapter.toJson(writer, value.resourceKey)
    writer.name("checksum")
    stringAdapter.toJson(writer, value.checksum)
    writer.name("realX")
    floatAdapter.toJson(writer, value.realX)
    writer.name("realY")
    floatAdapter.toJson(writer, value.realY)
    writer.name("resolutionX")
    floatAdapter.toJson(writer, value.resolutionX)
    writer.name("resolutionY")
    floatAdapter.toJson(writer, value.resolutionY)
    writer.name("dimensionX")
    intAdapter.toJson(writer, value.dimensionX)
    writer.name("dimensionY")
    intAdapter.toJson(writer, value.dimensionY)
    writer.name("v_walls")
    virtualWallsAdapter.toJson(writer, value.virtualWalls)
    writer.name("v_areas")
    stringListAdapter.toJson(writer, value.sweepAreas)
    writer.name("v_forbidden_areas")
    stringListAdapter.toJson(writer, value.forbiddenAreas)
    writer.name("pose")
    poseAdapter.toJson(writer, value.pose)
    writer.name("dock_pose")
    poseAdapter.toJson(writer, value.dockPose)
    writer.name("created")
    stringAdapter.toJson(writer, value.created)
    writer.name("last_updated")
    stringAdapter.toJson(writer, value.lastUpdated)
    writer.endObject()
  }

  /**
   * 30 is only the initial StringBuilder capacity.
   */
  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("MapMoshi").append(')') }
}
