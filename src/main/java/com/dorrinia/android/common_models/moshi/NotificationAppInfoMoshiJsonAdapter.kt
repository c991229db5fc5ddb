/*
 * Converts NotificationAppInfoMoshi to and from a JSON object with the snake_case keys user_id,
 * device_token, app_name, language, platform and source. fromJson reads the keys in any order into
 * local variables. It throws when any field except language holds a JSON null, and when user_id,
 * device_token or app_name is missing. A bitmask records whether platform and source were present.
 * With both present it calls the constructor directly; otherwise it calls a reflected defaults
 * constructor, cached in constructorRef, so the class's own defaults fill the gaps.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Options
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class NotificationAppInfoMoshiJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<NotificationAppInfoMoshi>() {
    /**
     * The position of each name here is the index selectName returns, so the when branches 0 to 5
     * depend on this order.
     */
    private val options: Options =
        Options.of("user_id", "device_token", "app_name", "language", "platform", "source")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "userId")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "language")

    @Volatile
    private var constructorRef: Constructor<NotificationAppInfoMoshi>? = null

    override fun fromJson(reader: JsonReader): NotificationAppInfoMoshi {
        var userId: String? = null
        var deviceToken: String? = null
        var appName: String? = null
        var language: String? = null
        var platform: String? = null
        var source: String? = null

        reader.beginObject()
        // A cleared bit marks a defaulted parameter whose value was present in the JSON
        var mask: Int = -1

        // If a key appears twice, the later value overwrites the earlier one.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> userId =
                    stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("userId", "user_id", reader)

                1 -> deviceToken =
                    stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("deviceToken", "device_token", reader)

                2 -> appName =
                    stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("appName", "app_name", reader)

                // language accepts JSON null and clears no mask bit, so it is passed exactly as
                // read and is null when absent.
                3 -> {
                    language = nullableStringAdapter.fromJson(reader)
                }

                4 -> {
                    platform =
                        stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("platform", "platform", reader)
                    // Bit 4 matches platform's parameter position, and clearing it tells the
                    // defaults constructor to use the value read here.
                    mask = mask and (0x10.inv())
                }

                5 -> {
                    source =
                        stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("source", "source", reader)
                    mask = mask and (0x20.inv())
                }
            }
        }
        reader.endObject()
        // 0xffffffcf is -1 with bits 4 and 5 cleared, meaning both platform and source were read,
        // so the casts below cannot fail; if only source was present the mask is 0xffffffdf and
        // the else branch runs.
        if (mask == 0xffffffcf.toInt()) {
            return NotificationAppInfoMoshi(
                userId = userId ?: throw Util.missingProperty("userId", "user_id", reader),
                deviceToken =
                    deviceToken
                        ?: throw Util.missingProperty("deviceToken", "device_token", reader),
                appName = appName ?: throw Util.missingProperty("appName", "app_name", reader),
                language = language,
                platform = platform as String,
                source = source as String,
            )
        } else {
            @Suppress("UNCHECKED_CAST")
            var localConstructor: Constructor<NotificationAppInfoMoshi>? = constructorRef
            if (localConstructor == null) {
                // The lookup signature is the six String parameters, then the Int mask, then the
                // marker type that identifies the synthetic defaults constructor.
                localConstructor =
                    NotificationAppInfoMoshi::class.java.getDeclaredConstructor(
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        String::class.java,
                        Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER,
                    ).also { constructorRef = it }
            }
            // A missing platform or source is passed as null; its still-set mask bit makes the
            // constructor use the default instead, and the trailing null fills the marker slot.
            return localConstructor.newInstance(
                userId ?: throw Util.missingProperty("userId", "user_id", reader),
                deviceToken
                    ?: throw Util.missingProperty("deviceToken", "device_token", reader),
                appName ?: throw Util.missingProperty("appName", "app_name", reader),
                language,
                platform,
                source,
                mask,
                null,
            )
        }
    }

    /**
     * A null value throws, so callers that need null output must wrap this adapter with
     * nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: NotificationAppInfoMoshi?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("user_id")
        stringAdapter.toJson(writer, value_.userId)
        writer.name("device_token")
        stringAdapter.toJson(writer, value_.deviceToken)
        writer.name("app_name")
        stringAdapter.toJson(writer, value_.appName)
        writer.name("language")
        nullableStringAdapter.toJson(writer, value_.language)
        writer.name("platform")
        stringAdapter.toJson(writer, value_.platform)
        writer.name("source")
        stringAdapter.toJson(writer, value_.source)
        writer.endObject()
    }

    override fun toString(): String =
        buildString(46) {
            append("GeneratedJsonAdapter(").append("NotificationAppInfoMoshi").append(')')
        }
}
