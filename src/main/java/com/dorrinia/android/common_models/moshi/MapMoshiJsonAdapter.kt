/*
 * Converts MapMoshi objects to and from JSON objects, passing each value to an adapter that is
 * fetched once from the Moshi instance at construction. fromJson reads keys in any order into
 * local nullable variables. It then checks the required values and builds the result in one of two
 * ways: through the primary constructor, or, when v_walls was absent, through a constructor found
 * by reflection that also takes a bitmask and a marker. That reflective lookup is cached in
 * constructorRef and shared across calls. toJson writes all nineteen keys in one fixed order.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class MapMoshiJsonAdapter(
    moshi: Moshi
) : JsonAdapter<MapMoshi>() {
    /**
     * Each name's position is the number selectName returns and the when branch in fromJson that
     * handles it, so inserting or reordering a name means renumbering those branches; "map_id" is
     * 0 and "last_updated" is 18.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("map_id",
        "kind", "type", "size", "resource_key", "checksum", "realX", "realY", "resolutionX",
        "resolutionY", "dimensionX", "dimensionY", "v_walls", "v_areas", "v_forbidden_areas",
        "pose", "dock_pose", "created", "last_updated")

    /**
     * Despite its name, this adapter serves every String property (map_id, kind, type,
     * resource_key, checksum, created, last_updated); the last argument only labels the property
     * in error messages.
     */
    private val mapIdAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java, emptySet(), "mapId")

    private val sizeAdapter: JsonAdapter<Long> = moshi.adapter(
        Long::class.java, emptySet(), "size")

    /**
     * Reused for all four Float properties realX, realY, resolutionX and resolutionY, just as
     * dimensionXAdapter below serves both Int dimensions.
     */
    private val realXAdapter: JsonAdapter<Float> = moshi.adapter(
        Float::class.java, emptySet(), "realX"
    )

    private val dimensionXAdapter: JsonAdapter<Int> = moshi.adapter(
        Int::class.java, emptySet(), "dimensionX")

    private val virtualWallsAdapter: JsonAdapter<List<MapVirtualWallMoshi>>
            = moshi.adapter(Types.newParameterizedType(
        List::class.java, MapVirtualWallMoshi::class.java),
        emptySet(), "virtualWalls")

    /**
     * Reused for both v_areas and v_forbidden_areas, and poseAdapter below serves both pose and
     * dock_pose.
     */
    private val sweepAreasAdapter: JsonAdapter<List<String>> = moshi.adapter(
        Types.newParameterizedType(
            List::class.java,
            String::class.java
        ),
        emptySet(), "sweepAreas")

    private val poseAdapter: JsonAdapter<MapPoseMoshi> = moshi.adapter(
        MapPoseMoshi::class.java, emptySet(), "pose")

    @Volatile
    private var constructorRef: Constructor<MapMoshi>? = null

    /**
     * A repeated key overwrites the earlier value, so the last occurrence wins. A required value
     * present as JSON null fails at once with unexpectedNull. One that is absent fails with
     * missingProperty only after the whole object is consumed, checked in constructor order.
     */
    override fun fromJson(reader: JsonReader): MapMoshi {
        var mapId: String? = null
        var mapKind: String? = null
        var mapType: String? = null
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
        // Starts with all 32 bits set; the only bit this adapter clears is bit 12 (0x1000), the
        // zero-based position of virtualWalls among the constructor parameters.
        var mask = -1

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Consuming both the unknown name and its value leaves the reader on the next
                    // name, so extra keys in the input are ignored rather than failing.
                    reader.skipName()
                    reader.skipValue()
                }

                // Each required String is read through the same adapter and rejected only when the
                // JSON value is null; a value of the wrong JSON type fails inside the adapter.
                0 -> mapId = mapIdAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("mapId", "map_id", reader)
                1 -> mapKind = mapIdAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("mapKind", "kind", reader)
                2 -> mapType = mapIdAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("mapType", "type", reader)
                3 -> size = sizeAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("size", "size", reader)
                4 -> resourceKey = mapIdAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("resourceKey", "resource_key", reader)
                5 -> checksum = mapIdAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("checksum", "checksum", reader)
                6 -> realX = realXAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("realX", "realX", reader)
                7 -> realY = realXAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("realY", "realY", reader)
                8 -> resolutionX = realXAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("resolutionX", "resolutionX", reader)
                9 -> resolutionY = realXAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("resolutionY", "resolutionY", reader)
                10 -> dimensionX = dimensionXAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("dimensionX", "dimensionX", reader)
                11 -> dimensionY = dimensionXAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("dimensionY", "dimensionY", reader)
                // v_walls accepts JSON null and still clears the bit, so an explicit null is
                // passed on as null rather than replaced by the default.
                12 -> {
                    virtualWalls = virtualWallsAdapter.fromJson(reader)
                    // virtualWalls has a default value: clear its bit to mark it as present
                    mask = mask and 0xFFFFEFFF.toInt()
                }

                // Cases 13 to 16 have no null check, so both an explicit JSON null and an absent
                // key leave null, and neither changes the mask.
                13 -> sweepAreas = sweepAreasAdapter.fromJson(reader)
                14 -> forbiddenAreas = sweepAreasAdapter.fromJson(reader)
                15 -> pose = poseAdapter.fromJson(reader)
                16 -> dockPose = poseAdapter.fromJson(reader)
                17 -> created = mapIdAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("created", "created", reader)
                18 -> lastUpdated = mapIdAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("lastUpdated", "last_updated", reader)
            }
        }
        // endObject must come before the missing-property checks below so the reader has consumed
        // the closing brace even on the direct path.
        reader.endObject()

        // True only when v_walls was read: clearing 0x1000 from -1 gives 0xFFFFEFFF, which is
        // -4097 as an Int, while an absent v_walls leaves mask at -1 and falls through.
        if (mask ==
            0xFFFFEFFF.toInt()
        ) {
            // All parameters with defaults are set, invoke the constructor directly
            return MapMoshi(
                mapId = mapId ?: throw Util.missingProperty("mapId", "map_id", reader),
                mapKind = mapKind ?: throw Util.missingProperty("mapKind", "kind", reader),
                mapType = mapType ?: throw Util.missingProperty("mapType", "type", reader),
                size = size ?: throw Util.missingProperty("size", "size", reader),
                resourceKey = resourceKey ?: throw Util.missingProperty("resourceKey", "resource_key", reader),
                checksum = checksum ?: throw Util.missingProperty("checksum", "checksum", reader),
                realX = realX ?: throw Util.missingProperty("realX", "realX", reader),
                realY = realY ?: throw Util.missingProperty("realY", "realY", reader),
                resolutionX = resolutionX ?: throw Util.missingProperty("resolutionX", "resolutionX", reader),
                resolutionY = resolutionY ?: throw Util.missingProperty("resolutionY", "resolutionY", reader),
                dimensionX = dimensionX ?: throw Util.missingProperty("dimensionX", "dimensionX", reader),
                dimensionY = dimensionY ?: throw Util.missingProperty("dimensionY", "dimensionY", reader),
                virtualWalls = virtualWalls,
                sweepAreas = sweepAreas,
                forbiddenAreas = forbiddenAreas,
                pose = pose,
                dockPose = dockPose,
                created = created ?: throw Util.missingProperty("created", "created", reader),
                lastUpdated = lastUpdated ?: throw Util.missingProperty("lastUpdated", "last_updated", reader)
            )
        }

        // Some parameters with defaults are missing: use the synthetic constructor that takes
        // the mask and the default constructor marker
        val localConstructor: Constructor<MapMoshi> = this.constructorRef ?:
            MapMoshi::class.java.getDeclaredConstructor(
                String::class.java,
                String::class.java,
                String::class.java,
                Long::class.javaPrimitiveType,
                String::class.java,
                String::class.java,
                Float::class.javaPrimitiveType,
                Float::class.javaPrimitiveType,
                Float::class.javaPrimitiveType,
                Float::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                List::class.java,
                List::class.java,
                List::class.java,
                MapPoseMoshi::class.java,
                MapPoseMoshi::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                    // The parameter types above must match MapMoshi's constructor one for one,
                    // followed by Int for the mask and the marker class, or getDeclaredConstructor
                    // throws NoSuchMethodException; caching the result means this reflective
                    // lookup normally runs once per adapter.
                    this.constructorRef = it
            }

        // Reached with mask still -1, so every bit is set and the constructor uses the declared
        // default for each parameter that has one. Arguments follow the primary constructor order,
        // then the mask and null for the marker. Required values are checked here exactly as on
        // the direct path.
        return localConstructor.newInstance(mapId ?: throw Util.missingProperty("mapId", "map_id", reader),
            mapKind ?: throw Util.missingProperty("mapKind", "kind", reader),
            mapType ?: throw Util.missingProperty("mapType", "type", reader),
            size ?: throw Util.missingProperty("size", "size", reader),
            resourceKey ?: throw Util.missingProperty("resourceKey", "resource_key", reader),
            checksum ?: throw Util.missingProperty("checksum", "checksum", reader),
            realX ?: throw Util.missingProperty("realX", "realX", reader),
            realY ?: throw Util.missingProperty("realY", "realY", reader),
            resolutionX ?: throw Util.missingProperty("resolutionX", "resolutionX", reader),
            resolutionY ?: throw Util.missingProperty("resolutionY", "resolutionY", reader),
            dimensionX ?: throw Util.missingProperty("dimensionX", "dimensionX", reader),
            dimensionY ?: throw Util.missingProperty("dimensionY", "dimensionY", reader),
            virtualWalls, sweepAreas, forbiddenAreas, pose, dockPose,
            created ?: throw Util.missingProperty("created", "created", reader),
            lastUpdated ?: throw Util.missingProperty("lastUpdated", "last_updated", reader)
        ,mask,null)
    }

    /**
     * Every key is written even when its property is null, so the output always carries all
     * nineteen names, spelled as fromJson matches them, and can be read back by this adapter; a
     * null value_ is rejected, and nullSafe() is the way to write JSON null instead.
     */
    override fun toJson(writer: JsonWriter, value_: MapMoshi?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("map_id")
        mapIdAdapter.toJson(writer, value_.mapId)
        writer.name("kind")
        mapIdAdapter.toJson(writer, value_.mapKind)
        writer.name("type")
        mapIdAdapter.toJson(writer, value_.mapType)
        writer.name("size")
        sizeAdapter.toJson(writer, value_.size)
        writer.name("resource_key")
        mapIdAdapter.toJson(writer, value_.resourceKey)
        writer.name("checksum")
        mapIdAdapter.toJson(writer, value_.checksum)
        writer.name("realX")
        realXAdapter.toJson(writer, value_.realX)
        writer.name("realY")
        realXAdapter.toJson(writer, value_.realY)
        writer.name("resolutionX")
        realXAdapter.toJson(writer, value_.resolutionX)
        writer.name("resolutionY")
        realXAdapter.toJson(writer, value_.resolutionY)
        writer.name("dimensionX")
        dimensionXAdapter.toJson(writer, value_.dimensionX)
        writer.name("dimensionY")
        dimensionXAdapter.toJson(writer, value_.dimensionY)
        writer.name("v_walls")
        virtualWallsAdapter.toJson(writer, value_.virtualWalls)
        writer.name("v_areas")
        sweepAreasAdapter.toJson(writer, value_.sweepAreas)
        writer.name("v_forbidden_areas")
        sweepAreasAdapter.toJson(writer, value_.forbiddenAreas)
        writer.name("pose")
        poseAdapter.toJson(writer, value_.pose)
        writer.name("dock_pose")
        poseAdapter.toJson(writer, value_.dockPose)
        writer.name("created")
        mapIdAdapter.toJson(writer, value_.created)
        writer.name("last_updated")
        mapIdAdapter.toJson(writer, value_.lastUpdated)
        writer.endObject()
    }

    /**
     * The capacity 30 is the exact length of "GeneratedJsonAdapter(MapMoshi)": 21 characters up to
     * and including the opening parenthesis, 8 for the class name and 1 for the closing
     * parenthesis.
     */
    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("MapMoshi").append(')')
    }
}
