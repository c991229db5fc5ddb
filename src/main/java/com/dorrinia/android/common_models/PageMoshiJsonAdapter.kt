/*
 * Converts PageMoshi<T> to and from JSON for whatever element type T Moshi resolves. The single
 * type argument supplied at construction builds the List<T> delegate. fromJson collects each key
 * into a nullable local, records in mask0 whether sort was seen, and calls PageMoshi's
 * default-argument constructor so that an absent sort takes its default. toJson writes all nine
 * keys in declaration order.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.lang.reflect.Type

public class PageMoshiJsonAdapter<T : Any>(
  moshi: Moshi,
  types: Array<Type>
) : JsonAdapter<PageMoshi<T>>() {
  init {
    // Moshi passes the type arguments of the requested PageMoshi type, and PageMoshi has exactly
    // one, T, so any other count is rejected.
    require(types.size == 1) {
        "TypeVariable mismatch: Expecting 1 type for generic type variables [T], but received ${types.size}"
    }
  }

  private val options: JsonReader.Options = JsonReader.Options.of("content", "totalElements",
      "last", "totalPages", "size", "number", "sort", "first", "numberOfElements")

  /**
   * Built from the runtime element type, so for example PageMoshi<String> yields an adapter for
   * List<String>.
   */
  private val contentAdapter: JsonAdapter<List<T>> = moshi.adapter<List<T>>(Types.newParameterizedType(
      List::class.java, types[0]), emptySet(), "content")

  /**
   * Shared by all five Long properties, just as booleanAdapter is shared by isLast and isFirst.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter<Long>(Long::class.java, emptySet(),
      "totalElements")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.java,
      emptySet(), "isLast")

  /**
   * Has a nullable result type because sort alone may be null or absent.
   */
  private val sortAdapter: JsonAdapter<List<PageSortMoshi>?> =
      moshi.adapter<List<PageSortMoshi>?>(Types.newParameterizedType(List::class.java,
      PageSortMoshi::class.java), emptySet(), "sort")

  @Volatile
  private var constructorRef: Constructor<PageMoshi<T>>? = null

  override fun fromJson(reader: JsonReader): PageMoshi<T> {
    var content: List<T>? = null
    var totalElements: Long? = null
    var isLast: Boolean? = null
    var totalPages: Long? = null
    var size: Long? = null
    var number: Long? = null
    var sort: List<PageSortMoshi>? = null
    var isFirst: Boolean? = null
    var numberOfElements: Long? = null
    // A set bit n means parameter n takes its default; starting at -1 sets every bit, and only the
    // sort branch clears one.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> content = contentAdapter.fromJson(reader) ?: throw Util.unexpectedNull("content",
            "content",reader)
        1 -> totalElements = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("totalElements",
            "totalElements",reader)
        2 -> isLast = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isLast",
            "last",reader)
        3 -> totalPages = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("totalPages",
            "totalPages",reader)
        4 -> size = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("size", "size",
            reader)
        5 -> number = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("number", "number",
            reader)
        6 -> {
          sort = sortAdapter.fromJson(reader)
          // 0xffffffbf is -1 with bit 6 (0x40) cleared; sort is constructor parameter 6 counting
          // from 0, so the value read here, even null, replaces the default.
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> isFirst = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isFirst",
            "first",reader)
        8 -> numberOfElements = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("numberOfElements",
            "numberOfElements",reader)
        -1 -> {
          // Unknown keys are consumed as name and value together, so the reader stays positioned
          // on the next key.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    var constructor: Constructor<PageMoshi<T>>? = this.constructorRef
    if (constructor == null) {
      // The parameter list is the nine properties followed by an int mask and the marker; the cast
      // is needed because the class literal is raw.
      constructor = PageMoshi::class.java.getDeclaredConstructor(List::class.java,
          Long::class.javaPrimitiveType, Boolean::class.javaPrimitiveType,
          Long::class.javaPrimitiveType, Long::class.javaPrimitiveType,
          Long::class.javaPrimitiveType, List::class.java, Boolean::class.javaPrimitiveType,
          Long::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER) as Constructor<PageMoshi<T>>
      this.constructorRef = constructor
    }
    // Missing required keys throw here, after the whole object is read, naming both the property
    // and its JSON key; sort passes through unchecked.
    return constructor.newInstance(
        content ?: throw Util.missingProperty("content", "content", reader),
        totalElements ?: throw Util.missingProperty("totalElements", "totalElements", reader),
        isLast ?: throw Util.missingProperty("isLast", "last", reader),
        totalPages ?: throw Util.missingProperty("totalPages", "totalPages", reader),
        size ?: throw Util.missingProperty("size", "size", reader),
        number ?: throw Util.missingProperty("number", "number", reader),
        sort,
        isFirst ?: throw Util.missingProperty("isFirst", "first", reader),
        numberOfElements ?: throw Util.missingProperty("numberOfElements", "numberOfElements", reader) ,mask0,null)
  }

  override fun toJson(writer: JsonWriter, value: PageMoshi<T>?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("content")
    contentAdapter.toJson(writer, value.content)
    writer.name("totalElements")
    longAdapter.toJson(writer, value.totalElements)
    writer.name("last")
    booleanAdapter.toJson(writer, value.isLast)
    writer.name("totalPages")
    longAdapter.toJson(writer, value.totalPages)
    writer.name("size")
    longAdapter.toJson(writer, value.size)
    writer.name("number")
    longAdapter.toJson(writer, value.number)
    // sort goes through the nullable sortAdapter, so a null sort is handed to the writer rather
    // than rejected.
    writer.name("sort")
    sortAdapter.toJson(writer, value.sort)
    writer.name("first")
    booleanAdapter.toJson(writer, value.isFirst)
    writer.name("numberOfElements")
    longAdapter.toJson(writer, value.numberOfElements)
    writer.endObject()
  }

  /**
   * A capacity of 31 matches the output length: 21 for the prefix, 9 for PageMoshi and 1 for the
   * parenthesis.
   */
  override fun toString(): String = buildString(31) {
      append("GeneratedJsonAdapter(").append("PageMoshi").append(')') }
}
