/*
 * Converts between JSON objects with snake_case keys and UserMoshi instances through Moshi.
 * Reading walks the object once, hands each recognised key to a delegate adapter chosen by value
 * type, and records in a bitmask which keys were present. The values and the mask then go to a
 * reflectively found UserMoshi constructor, so absent keys get the class's own defaults. That
 * constructor is looked up on the first read and cached for later reads, while writing emits every
 * key in one fixed order from the value's properties.
 */
package com.dorrinia.android.common_models.moshi

import com.dorrinia.android.common_models.enums.GenderEnum
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * The delegate adapters are resolved from this Moshi once, at construction, so any adapters
 * registered on it for String, Boolean, GenderEnum, List<String> or Any are the ones used here.
 */
class UserMoshiJsonAdapter(
  moshi: Moshi
) : JsonAdapter<UserMoshi>() {
  /**
   * selectName returns a key's position in this list, and fromJson's when branches rely on that
   * position: index i sets field i and clears bit i of the mask. Adding or reordering a key means
   * changing the branch, the bit, the constructor signature and both newInstance argument lists to
   * match.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("user_id", "account", "enabled",
      "password", "gender", "roles", "type", "display_name", "first_name", "last_name", "birthday",
      "email", "phone", "pin", "icon", "created", "last_updated", "binding_accounts", "union_id",
      "head_img_url", "nickname", "country", "province", "city", "language")

  /**
   * Shared by every string-valued field; the name argument only labels this lookup in Moshi error
   * messages.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "userId")

  /**
   * Looked up for the boxed type to match the Boolean? local and the Boolean::class.javaObjectType
   * entry in the constructor signature.
   */
  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "enabled")

  private val genderAdapter: JsonAdapter<GenderEnum> = moshi.adapter(GenderEnum::class.java,
      emptySet(), "gender")

  private val stringListAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "roles")

  /**
   * Reads binding_accounts in whatever JSON shape it has; Moshi's Object adapter yields maps,
   * lists, strings, doubles, booleans or null, so numbers arrive as Double.
   */
  private val anyAdapter: JsonAdapter<Any> = moshi.adapter(Any::class.java, emptySet(),
      "bindingAccounts")

  @Volatile
  private var constructorRef: Constructor<UserMoshi>? = null

  /**
   * Expects the reader at the start of an object. Each local starts null and is filled only if its
   * key appears, so the mask, not the null, tells a missing key from a key that was read.
   */
  override fun fromJson(reader: JsonReader): UserMoshi {
    var userId: String? = null
    var account: String? = null
    var enabled: Boolean? = null
    var password: String? = null
    var gender: GenderEnum? = null
    var roles: List<String>? = null
    var type: String? = null
    var displayName: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var birthday: String? = null
    var email: String? = null
    var phone: String? = null
    var pin: String? = null
    var icon: String? = null
    var created: String? = null
    var lastUpdated: String? = null
    var bindingAccounts: Any? = null
    var unionId: String? = null
    var headImgUrl: String? = null
    var nickname: String? = null
    var country: String? = null
    var province: String? = null
    var city: String? = null
    var language: String? = null
    // Starts with all 32 bits set, and each key read clears its own bit, so a set bit in positions
    // 0–24 tells the constructor to use the default for that parameter. Example: an object holding
    // only user_id and gender clears bits 0 and 4, giving 0xFFFFFFEE, which is -18. An empty
    // object leaves -1, so every parameter takes its default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // A key that appears twice is read twice; the later value wins and its bit simply stays
      // cleared.
      when (reader.selectName(options)) {
        0 -> {
          userId = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          account = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          enabled = booleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          password = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          gender = genderAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          roles = stringListAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          type = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          displayName = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          firstName = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          lastName = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          birthday = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
          email = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffff7ff.toInt()
        }
        12 -> {
          phone = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffefff.toInt()
        }
        13 -> {
          pin = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffdfff.toInt()
        }
        14 -> {
          icon = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffbfff.toInt()
        }
        15 -> {
          created = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffff7fff.toInt()
        }
        16 -> {
          lastUpdated = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffeffff.toInt()
        }
        17 -> {
          bindingAccounts = anyAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffdffff.toInt()
        }
        18 -> {
          unionId = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffbffff.toInt()
        }
        19 -> {
          headImgUrl = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfff7ffff.toInt()
        }
        20 -> {
          nickname = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffefffff.toInt()
        }
        21 -> {
          country = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffdfffff.toInt()
        }
        22 -> {
          province = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffbfffff.toInt()
        }
        23 -> {
          city = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xff7fffff.toInt()
        }
        24 -> {
          language = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfeffffff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue discards the whole value, including any nested object or array, so the
          // reader stays aligned on the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    val localConstructor: Constructor<UserMoshi>? = constructorRef
    return if (localConstructor == null) {
      // Resolves UserMoshi's defaults-aware constructor: the 25 property types in declaration
      // order, then an int mask and the marker type. A mismatch in any type or in their order
      // makes getDeclaredConstructor throw NoSuchMethodException.
      val constructor = UserMoshi::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, Boolean::class.javaObjectType, String::class.java,
          GenderEnum::class.java, List::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, Any::class.java, String::class.java, String::class.java,
          String::class.java, String::class.java, String::class.java, String::class.java,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
      // Stored only after the lookup succeeds, so a failing lookup is retried on the next read.
      this.constructorRef = constructor
      // The trailing null fills the marker parameter, which carries no data; arguments whose mask
      // bit is still set are replaced by the property defaults.
      constructor.newInstance(userId, account, enabled, password, gender, roles, type, displayName,
          firstName, lastName, birthday, email, phone, pin, icon, created, lastUpdated,
          bindingAccounts, unionId, headImgUrl, nickname, country, province, city, language, mask0,
          null)
    } else {
      localConstructor.newInstance(userId, account, enabled, password, gender, roles, type,
          displayName, firstName, lastName, birthday, email, phone, pin, icon, created, lastUpdated,
          bindingAccounts, unionId, headImgUrl, nickname, country, province, city, language, mask0,
          null)
    }
  }

  override fun toJson(writer: JsonWriter, value: UserMoshi?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All 25 keys are written in the same order every time, whatever the property values; each
    // key's value is read directly from a property of value, independent of the options list used
    // for reading.
    writer.beginObject()
    writer.name("user_id")
    stringAdapter.toJson(writer, value.userId)
    writer.name("account")
    stringAdapter.toJson(writer, value.account)
    writer.name("enabled")
    booleanAdapter.toJson(writer, value.enabled)
    writer.name("password")
    stringAdapter.toJson(writer, value.password)
    writer.name("gender")
    genderAdapter.toJson(writer, value.gender)
    writer.name("roles")
    stringListAdapter.toJson(writer, value.roles)
    writer.name("type")
    stringAdapter.toJson(writer, value.type)
    writer.name("display_name")
    stringAdapter.toJson(writer, value.nickname)
    writer.name("first_name")
    stringAdapter.toJson(writer, value.firstName)
    writer.name("last_name")
    stringAdapter.toJson(writer, value.lastName)
    writer.name("birthday")
    stringAdapter.toJson(writer, value.birthday)
    writer.name("email")
    stringAdapter.toJson(writer, value.email)
    writer.name("phone")
    stringAdapter.toJson(writer, value.phone)
    writer.name("pin")
    stringAdapter.toJson(writer, value.pin)
    writer.name("icon")
    stringAdapter.toJson(writer, value.icon)
    writer.name("created")
    stringAdapter.toJson(writer, value.created)
    writer.name("last_updated")
    stringAdapter.toJson(writer, value.lastUpdated)
    writer.name("binding_accounts")
    anyAdapter.toJson(writer, value.bindingAccounts)
    writer.name("union_id")
    stringAdapter.toJson(writer, value.unionId)
    writer.name("head_img_url")
    stringAdapter.toJson(writer, value.wechatImgUrl)
    writer.name("nickname")
    stringAdapter.toJson(writer, value.wechatNickname)
    writer.name("country")
    stringAdapter.toJson(writer, value.country)
    writer.name("province")
    stringAdapter.toJson(writer, value.province)
    writer.name("city")
    stringAdapter.toJson(writer, value.city)
    writer.name("language")
    stringAdapter.toJson(writer, value.language)
    writer.endObject()
  }

  /**
   * The initial capacity 31 is the exact length of the built text, so the builder never grows.
   */
  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("UserMoshi").append(')')
  }
}
