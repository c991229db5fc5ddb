/*
 * Converts MessageDeleteMoshi to and from a JSON object with the keys "messages" and "broadcasts",
 * each a list of longs handled by one shared list adapter. fromJson records in a bit mask which
 * keys it met. It then calls the plain constructor or a cached reflective one that lets the class
 * supply defaults for absent keys. toJson writes both keys every time.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class MessageDeleteMoshiJsonAdapter(
  moshi: Moshi
) : JsonAdapter<MessageDeleteMoshi>() {
  public override fun fromJson(reader: JsonReader): MessageDeleteMoshi {
    var messages: List<Long>? = null
    var broadcasts: List<Long>? = null
    reader.beginObject()
    // Starts with every bit set, and each key read clears its own bit. A bit still set after the
    // loop marks a parameter that should take its default.
    var _mask0 = -1
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          messages = listAdapter.fromJson(reader)
          _mask0 = _mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          broadcasts = listAdapter.fromJson(reader)
          _mask0 = _mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Keys that are not in options are skipped together with their values, so extra fields
          // do not fail the parse.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffffc means bits 0 and 1 are both cleared, so both keys were read. If only "messages"
    // arrived, the mask stays 0xfffffffe and the else branch runs.
    return if (_mask0 == 0xfffffffc.toInt()) {
        MessageDeleteMoshi(
          messages = messages,
          broadcasts = broadcasts
        )
    } else {
        // The constructor is looked up once and kept in constructorRef; two threads racing here
        // only repeat the lookup.
        val localConstructor: Constructor<MessageDeleteMoshi> = this.constructorRef ?:
            MessageDeleteMoshi::class.java.getDeclaredConstructor(List::
            class.java, List::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        localConstructor.newInstance(messages, broadcasts, _mask0, null)
    }
  }

  public override fun toJson(writer: JsonWriter, value_: MessageDeleteMoshi?): Unit {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("messages")
    listAdapter.toJson(writer, value_.messages)
    writer.name("broadcasts")
    listAdapter.toJson(writer, value_.broadcasts)
    writer.endObject()
  }

  public override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("MessageDeleteMoshi").append(')') }

  private val options: JsonReader.Options =
      JsonReader.Options.of("messages", "broadcasts")

  private val listAdapter: JsonAdapter<List<Long>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Long::class.javaObjectType),
      emptySet(), "messages")

  @Volatile
  private var constructorRef: Constructor<MessageDeleteMoshi>? = null
}
