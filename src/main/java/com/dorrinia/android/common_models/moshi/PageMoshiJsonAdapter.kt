/*
 * Converts a paged JSON object into a PageMoshi of T and back, with T fixed at construction by the
 * single type argument. Decoding reads keys in any order into nullable locals, skips unknown keys,
 * then builds the result. A bit mask records whether sort was read, and that choice picks between
 * the ordinary constructor and a reflected defaults constructor that is cached after its first
 * lookup. Encoding writes all nine keys in a fixed order.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.lang.reflect.Type

class PageMoshiJsonAdapter<T>(
    moshi: Moshi,
    types: Array<Type>
) : JsonAdapter<PageMoshi<T>>() {
    /**
     * Runs before the property initializers below, so types[0] in contentAdapter is only reached
     * when exactly one type argument was given; any other count fails here with
     * IllegalArgumentException.
     */
    init {
        require(types.size == 1) {
            "TypeVariable mismatch: Expecting 1 type for generic type variables [T], but received ${types.size}"
        }
    }

    /**
     * Key order fixes the indexes selectName returns: content is 0, sort is 6 and numberOfElements
     * is 8, so reordering this list means renumbering the branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("content",
            "totalElements", "last", "totalPages", "size", "number", "sort", "first",
            "numberOfElements")

    /**
     * Adapter for List<T>, built from the one type argument checked in init.
     */
    private val contentAdapter: JsonAdapter<List<T>> = moshi.adapter(Types.newParameterizedType(List::class.java, types[0]), emptySet(), "content")

    /**
     * One Long adapter serves all five count fields, and booleanAdapter below serves both last and
     * first.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
            emptySet(), "totalElements")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
            emptySet(), "isLast")

    private val sortListAdapter: JsonAdapter<List<PageSortMoshi>> = moshi.adapter(Types.newParameterizedType(
            List::class.java, PageSortMoshi::class.java), emptySet(), "sort")

    /**
     * Holds the reflected defaults constructor after its first use, so later decodes without sort
     * skip the lookup; Volatile makes the stored reference visible to other threads.
     */
    @Volatile
    private var constructorCache: Constructor<PageMoshi<T>>? = null

    override fun fromJson(reader: JsonReader): PageMoshi<T>? {
        var content: List<T>? = null
        var totalElements: Long? = null
        var isLast: Boolean? = null
        var totalPages: Long? = null
        var size: Long? = null
        var number: Long? = null
        var sort: List<PageSortMoshi>? = null
        var isFirst: Boolean? = null
        var numberOfElements: Long? = null

        reader.beginObject()
        // All bits start set and only reading sort clears bit 6 (0x40), so -1 after the loop means
        // sort was absent and 0xFFFFFFBF means it was read.
        var mask: Int = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are dropped by skipping both the name and its whole value.
                    reader.skipName()
                    reader.skipValue()
                }
                // A JSON null here, or for any field below except sort, throws at once through
                // unexpectedNull; a repeated key simply overwrites the earlier value.
                0 -> {
                    // content
                    content = contentAdapter.fromJson(reader) ?: throw Util.unexpectedNull("content",
                            "content", reader)
                }
                1 -> {
                    // totalElements
                    totalElements = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "totalElements", "totalElements", reader)
                }
                2 -> {
                    // last
                    isLast = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isLast"
                            , "last", reader)
                }
                3 -> {
                    // totalPages
                    totalPages = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("totalPages"
                            , "totalPages", reader)
                }
                4 -> {
                    // size
                    size = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("size"
                            , "size", reader)
                }
                5 -> {
                    // number
                    number = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("number"
                            , "number", reader)
                }
                6 -> {
                    // sort
                    sort = sortListAdapter.fromJson(reader)
                    // sort has no null check, so an explicit null is kept as null and still counts
                    // as read, unlike an absent key. Example: -1 and 0xFFFFFFBF gives 0xFFFFFFBF,
                    // so the check after the loop takes the first branch.
                    mask = mask and 0xFFFFFFBF.toInt()
                }
                7 -> {
                    // first
                    isFirst = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isFirst",
                            "first", reader)
                }
                8 -> {
                    // numberOfElements
                    numberOfElements = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("numberOfElements",
                            "numberOfElements", reader)
                }
            }
        }
        reader.endObject()
        // Required fields still missing after the loop throw through missingProperty in either
        // branch, naming both the property and its JSON key.
        return if (mask == 0xFFFFFFBF.toInt()) {
            // The defaulted "sort" parameter was read, so the primary constructor can be used
            @Suppress("UNCHECKED_CAST", "RedundantSuppression")
            return PageMoshi(
                    content = content ?: throw Util.missingProperty("content", "content", reader),
                    totalElements = totalElements ?: throw Util.missingProperty("totalElements",
                            "totalElements", reader),
                    isLast = isLast ?: throw Util.missingProperty("isLast", "last", reader),
                    totalPages = totalPages ?: throw Util.missingProperty("totalPages",
                            "totalPages", reader),
                    size = size ?: throw Util.missingProperty("size", "size", reader),
                    number = number ?: throw Util.missingProperty("number", "number", reader),
                    sort = sort,
                    isFirst = isFirst ?: throw Util.missingProperty("isFirst", "first", reader),
                    numberOfElements = numberOfElements ?: throw Util.missingProperty("numberOfElements",
                            "numberOfElements", reader))
        } else {
            // A defaulted parameter is missing; the synthetic constructor applies its default.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<PageMoshi<T>> = this.constructorCache ?:
                (PageMoshi::class.java.getDeclaredConstructor(java.util.List::class.java,
                        Long::class.javaPrimitiveType, java.lang.Boolean::class.javaPrimitiveType,
                        Long::class.javaPrimitiveType, java.lang.Long::class.javaPrimitiveType,
                        java.lang.Long::class.javaPrimitiveType, java.util.List::class.java,
                        java.lang.Boolean::class.javaPrimitiveType, java.lang.Long::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                        as Constructor<PageMoshi<T>>)
                        .also { this.constructorCache = it }
            // The mask follows the nine values, with null in the marker slot; bit 6 still being
            // set tells the constructor to apply the default declared for sort.
            localConstructor.newInstance(content ?: throw Util.missingProperty("content", "content",
                    reader), totalElements ?: throw Util.missingProperty("totalElements",
                    "totalElements", reader), isLast ?: throw Util.missingProperty("isLast", "last",
                    reader), totalPages ?: throw Util.missingProperty("totalPages", "totalPages",
                    reader), size ?: throw Util.missingProperty("size", "size", reader),
                    number ?: throw Util.missingProperty("number", "number", reader), sort,
                    isFirst ?: throw Util.missingProperty("isFirst", "first", reader), numberOfElements
                    ?: throw Util.missingProperty("numberOfElements", "numberOfElements", reader),
                    mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value_: PageMoshi<T>?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every key is written in the same order as options, under the JSON names last and first
        // rather than isLast and isFirst, so the output reads back through fromJson.
        writer.beginObject()
        writer.name("content")
        contentAdapter.toJson(writer, value_.content)
        writer.name("totalElements")
        longAdapter.toJson(writer, value_.totalElements)
        writer.name("last")
        booleanAdapter.toJson(writer, value_.isLast)
        writer.name("totalPages")
        longAdapter.toJson(writer, value_.totalPages)
        writer.name("size")
        longAdapter.toJson(writer, value_.size)
        writer.name("number")
        longAdapter.toJson(writer, value_.number)
        writer.name("sort")
        sortListAdapter.toJson(writer, value_.sort)
        writer.name("first")
        booleanAdapter.toJson(writer, value_.isFirst)
        writer.name("numberOfElements")
        longAdapter.toJson(writer, value_.numberOfElements)
        writer.endObject()
    }

    /**
     * The capacity 31 is the exact length of GeneratedJsonAdapter(PageMoshi): 21 characters for
     * the prefix with its bracket, 9 for the name and 1 for the closing bracket.
     */
    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("PageMoshi").append(')') }
}
