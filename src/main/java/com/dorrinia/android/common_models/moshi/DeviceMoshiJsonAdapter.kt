/*
 * Converts DeviceMoshi to and from JSON with Moshi. fromJson reads the object key by key and picks
 * a case from each key's index in options. Nested components, users, properties and authorities go
 * through list and map adapters built by Moshi. mask0 tracks which of the twenty optional fields
 * arrived. The method then calls the synthetic defaults constructor, looked up once by reflection
 * and cached, so absent fields take the defaults that DeviceMoshi declares. toJson writes the keys
 * back in a fixed order.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

/**
 * JsonAdapter for [DeviceMoshi].
 */
@Suppress("UNUSED_ANONYMOUS_PARAMETER")
public class DeviceMoshiJsonAdapter(moshi: Moshi) : JsonAdapter<DeviceMoshi>() {
  /**
   * 33 is the exact length of "GeneratedJsonAdapter(DeviceMoshi)": 21 + 11 + 1 characters.
   */
  public override fun toString(): String = buildString(33) {
      append("GeneratedJsonAdapter(").append("DeviceMoshi").append(')') }

  /**
   * Index order here must match the when cases in fromJson and the bit positions in mask0; for
   * example, authorities is index 20 and bit 20.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("device_id", "device_name",
      "manufacturer", "manufacturer_id", "model", "model_id", "components", "hardware_version",
      "software_version", "status", "activated", "created", "last_updated", "device_users",
      "owner_id", "owner_display_name", "properties", "is_trial", "expiration", "is_expired",
      "authorities")

  /**
   * Used only for device_id, the one field decoded with a null check; the last argument names the
   * field in Moshi's error messages.
   */
  private val deviceIdAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "deviceId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "deviceName")

  /**
   * Shared by manufacturer_id and model_id; the boxed Integer type lets an absent id stay null.
   */
  private val integerAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
      "manufacturerId")

  private val componentListAdapter: JsonAdapter<List<DeviceComponentMoshi>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, DeviceComponentMoshi::class.java),
      emptySet(), "components")

  /**
   * Boxed Boolean adapter shared by activated, is_trial and is_expired, any of which may be null.
   */
  private val booleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType, emptySet(),
      "activated")

  /**
   * Decodes device_users elements through the adapter Moshi supplies for DeviceUserMoshi.
   */
  private val userListAdapter: JsonAdapter<List<DeviceUserMoshi>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, DeviceUserMoshi::class.java),
      emptySet(), "deviceUsers")

  private val propertiesAdapter: JsonAdapter<Map<String, String>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      String::class.java), emptySet(), "properties")

  private val authoritiesAdapter: JsonAdapter<List<String>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "authorities")

  @Volatile
  private var constructorRef: Constructor<DeviceMoshi>? = null

  public override fun fromJson(reader: JsonReader): DeviceMoshi {
    var deviceId: String? = null
    var deviceName: String? = null
    var manufacturer: String? = null
    var manufacturerId: Int? = null
    var model: String? = null
    var modelId: Int? = null
    var components: List<DeviceComponentMoshi>? = null
    var hardwareVersion: String? = null
    var softwareVersion: String? = null
    var status: String? = null
    var activated: Boolean? = null
    var created: String? = null
    var lastUpdated: String? = null
    var deviceUsers: List<DeviceUserMoshi>? = null
    var ownerId: String? = null
    var ownerDisplayName: String? = null
    var properties: Map<String, String>? = null
    var isTrial: Boolean? = null
    var expiration: String? = null
    var isExpired: Boolean? = null
    var authorities: List<String>? = null
    // All 32 bits start set, and each optional key that is seen clears the bit at its option
    // index. Bits 1 to 20 can be cleared, while bit 0 (device_id, which has no default) is never
    // touched.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // device_id is the only key whose null value throws at once; a missing device_id is caught
        // later, at construction.
        0 -> deviceId = deviceIdAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("deviceId", "device_id", reader)
        1 -> {
          // There is no null check here, unlike device_id; the bit is cleared whenever the key is
          // present, whatever value it holds.
          deviceName = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          manufacturer = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          manufacturerId = integerAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          model = stringAdapter.fromJson(reader)
          // Bit 4: for {"device_id":"a","model":"m"}, mask0 ends as -1 and 0xffffffef = -17, so
          // model is passed and every other optional parameter takes its default.
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          modelId = integerAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          components = componentListAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          hardwareVersion = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          softwareVersion = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          status = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          activated = booleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
          created = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffff7ff.toInt()
        }
        12 -> {
          lastUpdated = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffefff.toInt()
        }
        13 -> {
          deviceUsers = userListAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffdfff.toInt()
        }
        14 -> {
          ownerId = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffbfff.toInt()
        }
        15 -> {
          ownerDisplayName = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffff7fff.toInt()
        }
        16 -> {
          properties = propertiesAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffeffff.toInt()
        }
        17 -> {
          isTrial = booleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffdffff.toInt()
        }
        18 -> {
          expiration = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffbffff.toInt()
        }
        19 -> {
          isExpired = booleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xfff7ffff.toInt()
        }
        20 -> {
          authorities = authoritiesAdapter.fromJson(reader)
          // 0xffefffff clears bit 20, the highest bit used; 21 parameters fit in one Int mask, so
          // one mask argument is enough.
          mask0 = mask0 and 0xffefffff.toInt()
        }
        -1 -> {
          // Unknown name, skip.
          reader.skipName()
          // skipName followed by skipValue drops the unknown key together with its whole value,
          // including nested objects or arrays.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Reflectively invoke the synthetic defaults constructor.
    @Suppress("UNCHECKED_CAST")
    val localConstructor: Constructor<DeviceMoshi> = this.constructorRef ?:
        DeviceMoshi::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        String::class.java, java.lang.Integer::class.java, String::class.java,
        java.lang.Integer::class.java, MutableList::class.java, String::class.java,
        String::class.java, String::class.java, java.lang.Boolean::class.java, String::class.java,
        String::class.java, MutableList::class.java, String::class.java, String::class.java,
        MutableMap::class.java, java.lang.Boolean::class.java, String::class.java,
        java.lang.Boolean::class.java, MutableList::class.java, Int::class.java,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also {
      this.constructorRef = it
    }
    // Arguments follow the looked-up constructor's parameter order: twenty-one field values, then
    // mask0, then null for the DefaultConstructorMarker. The boxed Integer and Boolean types in
    // that signature let null values through.
    return localConstructor.newInstance(
        deviceId ?: throw Util.missingProperty("deviceId", "device_id", reader),
        deviceName,
        manufacturer,
        manufacturerId,
        model,
        modelId,
        components,
        hardwareVersion,
        softwareVersion,
        status,
        activated,
        created,
        lastUpdated,
        deviceUsers,
        ownerId,
        ownerDisplayName,
        properties,
        isTrial,
        expiration,
        isExpired,
        authorities,
        mask0,
        null
    )
  }

  public override fun toJson(writer: JsonWriter, value: DeviceMoshi?) {
    // Null values are refused here rather than written as JSON null; wrapping the adapter with
    // nullSafe() handles them instead.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written in options order; whether null values appear in the output depends on the
    // writer's serializeNulls setting.
    writer.beginObject()
    writer.name("device_id")
    deviceIdAdapter.toJson(writer, value.deviceId)
    writer.name("device_name")
    stringAdapter.toJson(writer, value.deviceName)
    writer.name("manufacturer")
    stringAdapter.toJson(writer, value.manufacturer)
    writer.name("manufacturer_id")
    integerAdapter.toJson(writer, value.manufacturerId)
    writer.name("model")
    stringAdapter.toJson(writer, value.model)
    writer.name("model_id")
    integerAdapter.toJson(writer, value.modelId)
    writer.name("components")
    componentListAdapter.toJson(writer, value.components)
    writer.name("hardware_version")
    stringAdapter.toJson(writer, value.hardwareVersion)
    writer.name("software_version")
    stringAdapter.toJson(writer, value.softwareVersion)
    writer.name("status")
    stringAdapter.toJson(writer, value.status)
    writer.name("activated")
    booleanAdapter.toJson(writer, value.activated)
    writer.name("created")
    stringAdapter.toJson(writer, value.created)
    writer.name("last_updated")
    stringAdapter.toJson(writer, value.lastUpdated)
    writer.name("device_users")
    userListAdapter.toJson(writer, value.deviceUsers)
    writer.name("owner_id")
    stringAdapter.toJson(writer, value.ownerId)
    writer.name("owner_display_name")
    // owner_display_name is written from the ownerNickname property, while fromJson passes the
    // same key's value as the constructor's sixteenth argument.
    stringAdapter.toJson(writer, value.ownerNickname)
    writer.name("properties")
    propertiesAdapter.toJson(writer, value.properties)
    writer.name("is_trial")
    booleanAdapter.toJson(writer, value.isTrial)
    writer.name("expiration")
    stringAdapter.toJson(writer, value.expiration)
    writer.name("is_expired")
    booleanAdapter.toJson(writer, value.isExpired)
    writer.name("authorities")
    authoritiesAdapter.toJson(writer, value.authorities)
    writer.endObject()
  }
}
