/*
 * Reads and writes MessageReadMoshi as a JSON object with "read" and "unread" keys, both lists of
 * longs, through the same list adapter. fromJson tracks the keys it sees in a bit mask. When both
 * are present it calls the constructor directly. Otherwise it passes the mask to a reflectively
 * found constructor so the class's own defaults fill the missing values.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class MessageReadMoshiJsonAdapter(
  moshi: Moshi
) : JsonAdapter<MessageReadMoshi>() {
  public override fun fromJson(reader: JsonReader): MessageReadMoshi {
    var read: List<Long>? = null
    var unread: List<Long>? = null
    reader.beginObject()
    // Bit 0 stands for "read" and bit 1 for "unread"; a bit left set after the loop marks a
    // parameter left to its default.
    var _mask0 = -1
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          read = listAdapter.fromJson(reader)
          _mask0 = _mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          unread = listAdapter.fromJson(reader)
          _mask0 = _mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: input {"unread":[5]} clears only bit 1 and leaves 0xfffffffe, so this test fails
    // and the reflective path supplies the default for read.
    return if (_mask0 == 0xfffffffc.toInt()) {
        MessageReadMoshi(
          read = read,
          unread = unread
        )
    } else {
        val localConstructor: Constructor<MessageReadMoshi> = this.constructorRef ?:
            MessageReadMoshi::class.java.getDeclaredConstructor(List::
            class.java, List::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
        localConstructor.newInstance(read, unread, _mask0, null)
    }
  }

  public override fun toJson(writer: JsonWriter, value_: MessageReadMoshi?): Unit {
    // A null value is rejected instead of being written as JSON null; wrapping the adapter with
    // nullSafe() handles nulls before this point.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("read")
    listAdapter.toJson(writer, value_.read)
    writer.name("unread")
    listAdapter.toJson(writer, value_.unread)
    writer.endObject()
  }

  public override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("MessageReadMoshi").append(')') }

  private val options: JsonReader.Options = JsonReader.Options.of("read", "unread")

  private val listAdapter: JsonAdapter<List<Long>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Long::class.javaObjectType),
      emptySet(), "read")

  /**
   * Filled on the first partial parse. Volatile makes the stored constructor visible to other
   * threads.
   */
  @Volatile
  private var constructorRef: Constructor<MessageReadMoshi>? = null
}
