/*
 * Converts between a MobileAppVersionMoshi and a JSON object with thirteen snake_case keys. It
 * uses one String, one Int and one Boolean adapter, all taken from the given Moshi and shared
 * across fields. fromJson walks the object once and matches each key by its index in options. It
 * keeps each value in a nullable local, failing at once on an explicit JSON null. After the object
 * closes it checks the locals in a fixed order, so a missing key is also an error. toJson writes
 * the same thirteen keys in the same order and rejects a null value.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class MobileAppVersionMoshiJsonAdapter(
  moshi: Moshi
) : JsonAdapter<MobileAppVersionMoshi>() {
  /**
   * The position of each key here is the index selectName returns, so the numbered branches in
   * fromJson depend on this order; for example "checksum" sits at index 8, so inserting a key
   * before it would shift every later branch.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("app_id", "developer",
      "platform", "version_name", "version_code", "least_supported_version_name",
      "least_supported_version_code", "download_link", "checksum", "brief", "retired",
      "release_date", "create_date")

  /**
   * A single String adapter serves all ten text keys, from app_id to create_date; the trailing
   * name is only the property label handed to Moshi for this lookup.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "appId")

  /**
   * Shared by both version_code and least_supported_version_code.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "versionCode")

  /**
   * Used only for the retired key; the label passed here is "retried", matching the name used in
   * the error messages below.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "retried")

  /**
   * The capacity 43 is the exact length of the result: 21 characters for "GeneratedJsonAdapter(",
   * 21 for "MobileAppVersionMoshi" and 1 for the closing parenthesis.
   */
  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("MobileAppVersionMoshi").append(')') }

  /**
   * Each local stays null until its key is read, so after the loop a null local means the key
   * never appeared.
   */
  override fun fromJson(reader: JsonReader): MobileAppVersionMoshi {
    var appId: String? = null
    var developer: String? = null
    var platform: String? = null
    var versionName: String? = null
    var versionCode: Int? = null
    var minSupportedVersionName: String? = null
    var minSupportedVersionCode: Int? = null
    var downloadLink: String? = null
    var checksum: String? = null
    var brief: String? = null
    var retired: Boolean? = null
    var releaseDate: String? = null
    var createDate: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the key's index in options, or -1 for a name not listed there; a key
      // repeated in the input simply overwrites the earlier value.
      when (reader.selectName(options)) {
        0 -> {
          // app_id
          appId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appId", "app_id",
              reader)
        }
        1 -> {
          // developer
          developer = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("developer",
              "developer", reader)
        }
        2 -> {
          // platform
          platform = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("platform",
              "platform", reader)
        }
        3 -> {
          // version_name
          versionName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("versionName",
              "version_name", reader)
        }
        4 -> {
          // version_code
          versionCode = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("versionCode",
              "version_code", reader)
        }
        5 -> {
          // least_supported_version_name
          minSupportedVersionName =
              stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("minSupportedVersionName",
                  "least_supported_version_name", reader)
        }
        6 -> {
          // least_supported_version_code
          minSupportedVersionCode = intAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("minSupportedVersionCode", "least_supported_version_code",
                  reader)
        }
        7 -> {
          // download_link
          downloadLink = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("downloadLink",
              "download_link", reader)
        }
        8 -> {
          // checksum
          checksum = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("checksum",
              "checksum", reader)
        }
        9 -> {
          // brief
          brief = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("brief", "brief",
              reader)
        }
        10 -> {
          // retired
          retired = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("retried",
              "retired", reader)
        }
        11 -> {
          // release_date
          releaseDate = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("releaseDate",
              "release_date", reader)
        }
        12 -> {
          // create_date
          createDate = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("createDate",
              "create_date", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // On -1 the name has not been consumed, so both skipName and skipValue are needed to
          // keep the reader aligned; unknown keys are ignored rather than rejected.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The checks run in options order, so when both developer and checksum are absent, the error
    // names developer.
    if (appId == null) {
      throw Util.missingProperty("appId", "app_id", reader)
    }
    if (developer == null) {
      throw Util.missingProperty("developer", "developer", reader)
    }
    if (platform == null) {
      throw Util.missingProperty("platform", "platform", reader)
    }
    if (versionName == null) {
      throw Util.missingProperty("versionName", "version_name", reader)
    }
    if (versionCode == null) {
      throw Util.missingProperty("versionCode", "version_code", reader)
    }
    if (minSupportedVersionName == null) {
      throw Util.missingProperty("minSupportedVersionName", "least_supported_version_name",
          reader)
    }
    if (minSupportedVersionCode == null) {
      throw Util.missingProperty("minSupportedVersionCode", "least_supported_version_code", reader)
    }
    if (downloadLink == null) {
      throw Util.missingProperty("downloadLink", "download_link", reader)
    }
    if (checksum == null) {
      throw Util.missingProperty("checksum", "checksum", reader)
    }
    if (brief == null) {
      throw Util.missingProperty("brief", "brief", reader)
    }
    if (retired == null) {
      throw Util.missingProperty("retried", "retired", reader)
    }
    if (releaseDate == null) {
      throw Util.missingProperty("releaseDate", "release_date", reader)
    }
    if (createDate == null) {
      throw Util.missingProperty("createDate", "create_date", reader)
    }
    // The checks above smart-cast every local to non-null, which lets these nullable vars reach
    // the constructor.
    return MobileAppVersionMoshi(appId, developer, platform, versionName, versionCode,
        minSupportedVersionName, minSupportedVersionCode, downloadLink, checksum, brief, retired,
        releaseDate, createDate)
  }

  /**
   * The null check comes before beginObject, so nothing is written for a null value; wrapping the
   * adapter with nullSafe() writes JSON null instead.
   */
  override fun toJson(writer: JsonWriter, value_: MobileAppVersionMoshi?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("app_id")
    stringAdapter.toJson(writer, value_.appId)
    writer.name("developer")
    stringAdapter.toJson(writer, value_.developer)
    writer.name("platform")
    stringAdapter.toJson(writer, value_.platform)
    writer.name("version_name")
    stringAdapter.toJson(writer, value_.versionName)
    writer.name("version_code")
    intAdapter.toJson(writer, value_.versionCode)
    writer.name("least_supported_version_name")
    stringAdapter.toJson(writer, value_.minSupportedVersionName)
    writer.name("least_supported_version_code")
    intAdapter.toJson(writer, value_.minSupportedVersionCode)
    writer.name("download_link")
    stringAdapter.toJson(writer, value_.downloadLink)
    writer.name("checksum")
    stringAdapter.toJson(writer, value_.checksum)
    writer.name("brief")
    stringAdapter.toJson(writer, value_.brief)
    writer.name("retired")
    // Writes the property named retried under the JSON key retired.
    booleanAdapter.toJson(writer, value_.retried)
    writer.name("release_date")
    stringAdapter.toJson(writer, value_.releaseDate)
    writer.name("create_date")
    stringAdapter.toJson(writer, value_.createDate)
    writer.endObject()
  }
}
