/*
 * Converts DeviceVoicePropertiesMoshi to and from a JSON object of seventeen string-or-null voice
 * names. Reading matches each key by index against a prebuilt options table, decodes its value
 * into a local through one shared string adapter, and builds the data class after the object
 * closes. Writing emits all seventeen keys in a fixed order. The key order in the options table
 * must stay in step with the numbered branches in fromJson.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * Only the constructor uses the Moshi instance, to look up the string adapter; the adapter keeps
 * no state between calls.
 */
class DeviceVoicePropertiesMoshiJsonAdapter(
  moshi: Moshi
) : JsonAdapter<DeviceVoicePropertiesMoshi>() {
  /**
   * A key's position here is the index selectName returns: "thai_voice_name" is at position 10, so
   * its value lands in branch 10. Reordering this list without the when branches would put values
   * in the wrong fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("chinese_voice_name", "english_voice_name",
      "japanese_voice_name", "french_voice_name", "german_voice_name", "czech_voice_name",
      "korean_voice_name", "spanish_voice_name", "italian_voice_name", "polish_voice_name",
      "thai_voice_name", "greek_voice_name", "croatian_voice_name", "hungarian_voice_name",
      "romanian_voice_name", "slovak_voice_name", "slovenian_voice_name")

  /**
   * One nullable String adapter serves all seventeen fields; the name argument only labels errors
   * raised if the lookup fails.
   */
  private val stringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "chineseVoiceName")

  override fun fromJson(reader: JsonReader): DeviceVoicePropertiesMoshi {
    // Each local starts null, so a key absent from the input stays null in the result, and a key
    // repeated in the input keeps its last value.
    var chineseVoiceName: String? = null
    var englishVoiceName: String? = null
    var japaneseVoiceName: String? = null
    var frenchVoiceName: String? = null
    var germanVoiceName: String? = null
    var czechVoiceName: String? = null
    var koreanVoiceName: String? = null
    var spanishVoiceName: String? = null
    var italianVoiceName: String? = null
    var polishVoiceName: String? = null
    var thaiVoiceName: String? = null
    var greekVoiceName: String? = null
    var croatianVoiceName: String? = null
    var hungarianVoiceName: String? = null
    var romanianVoiceName: String? = null
    var slovakVoiceName: String? = null
    var slovenianVoiceName: String? = null

    // beginObject throws unless the reader is positioned at the start of an object.
    reader.beginObject()
    while (reader.hasNext()) {
      // On a match selectName consumes the name and returns its index; on no match it returns -1
      // without consuming the name, so the -1 branch must skip the name itself.
      when (reader.selectName(options)) {
        // An explicit JSON null decodes to null here, with the same result as an absent key.
        0 -> chineseVoiceName = stringAdapter.fromJson(reader)
        1 -> englishVoiceName = stringAdapter.fromJson(reader)
        2 -> japaneseVoiceName = stringAdapter.fromJson(reader)
        3 -> frenchVoiceName = stringAdapter.fromJson(reader)
        4 -> germanVoiceName = stringAdapter.fromJson(reader)
        5 -> czechVoiceName = stringAdapter.fromJson(reader)
        6 -> koreanVoiceName = stringAdapter.fromJson(reader)
        7 -> spanishVoiceName = stringAdapter.fromJson(reader)
        8 -> italianVoiceName = stringAdapter.fromJson(reader)
        9 -> polishVoiceName = stringAdapter.fromJson(reader)
        10 -> thaiVoiceName = stringAdapter.fromJson(reader)
        11 -> greekVoiceName = stringAdapter.fromJson(reader)
        12 -> croatianVoiceName = stringAdapter.fromJson(reader)
        13 -> hungarianVoiceName = stringAdapter.fromJson(reader)
        14 -> romanianVoiceName = stringAdapter.fromJson(reader)
        15 -> slovakVoiceName = stringAdapter.fromJson(reader)
        16 -> slovenianVoiceName = stringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue discards the whole value, nested objects and arrays included, so extra keys
          // in the input are ignored.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return DeviceVoicePropertiesMoshi(
        chineseVoiceName = chineseVoiceName,
        englishVoiceName = englishVoiceName,
        japaneseVoiceName = japaneseVoiceName,
        frenchVoiceName = frenchVoiceName,
        germanVoiceName = germanVoiceName,
        czechVoiceName = czechVoiceName,
        koreanVoiceName = koreanVoiceName,
        spanishVoiceName = spanishVoiceName,
        italianVoiceName = italianVoiceName,
        polishVoiceName = polishVoiceName,
        thaiVoiceName = thaiVoiceName,
        greekVoiceName = greekVoiceName,
        croatianVoiceName = croatianVoiceName,
        hungarianVoiceName = hungarianVoiceName,
        romanianVoiceName = romanianVoiceName,
        slovakVoiceName = slovakVoiceName,
        slovenianVoiceName = slovenianVoiceName
    )
  }

  override fun toJson(writer: JsonWriter,
      value: DeviceVoicePropertiesMoshi?) {
    // A top-level null is rejected rather than written as JSON null.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // Every key is written even when its value is null; whether a null pair appears in the output
    // depends on the writer's serializeNulls setting.
    writer.name("chinese_voice_name")
    stringAdapter.toJson(writer, value.chineseVoiceName)
    writer.name("english_voice_name")
    stringAdapter.toJson(writer, value.englishVoiceName)
    writer.name("japanese_voice_name")
    stringAdapter.toJson(writer, value.japaneseVoiceName)
    writer.name("french_voice_name")
    stringAdapter.toJson(writer, value.frenchVoiceName)
    writer.name("german_voice_name")
    stringAdapter.toJson(writer, value.germanVoiceName)
    writer.name("czech_voice_name")
    stringAdapter.toJson(writer, value.czechVoiceName)
    writer.name("korean_voice_name")
    stringAdapter.toJson(writer, value.koreanVoiceName)
    writer.name("spanish_voice_name")
    stringAdapter.toJson(writer, value.spanishVoiceName)
    writer.name("italian_voice_name")
    stringAdapter.toJson(writer, value.italianVoiceName)
    writer.name("polish_voice_name")
    stringAdapter.toJson(writer, value.polishVoiceName)
    writer.name("thai_voice_name")
    stringAdapter.toJson(writer, value.thaiVoiceName)
    writer.name("greek_voice_name")
    stringAdapter.toJson(writer, value.greekVoiceName)
    writer.name("croatian_voice_name")
    stringAdapter.toJson(writer, value.croatianVoiceName)
    writer.name("hungarian_voice_name")
    stringAdapter.toJson(writer, value.hungarianVoiceName)
    writer.name("romanian_voice_name")
    stringAdapter.toJson(writer, value.romanianVoiceName)
    writer.name("slovak_voice_name")
    stringAdapter.toJson(writer, value.slovakVoiceName)
    writer.name("slovenian_voice_name")
    stringAdapter.toJson(writer, value.slovenianVoiceName)
    writer.endObject()
  }

  /**
   * 48 is only the builder's starting capacity, equal to the length of "GeneratedJsonAdapter("
   * (21) plus "DeviceVoicePropertiesMoshi" (26) plus ")" (1).
   */
  override fun toString(): String = buildString(48) {
      append("GeneratedJsonAdapter(").append("DeviceVoicePropertiesMoshi").append(')') }
}
