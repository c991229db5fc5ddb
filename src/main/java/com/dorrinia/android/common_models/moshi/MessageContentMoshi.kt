/*
 * Models a server message whose content field is itself a JSON string, and sorts that string into
 * a device message, a broadcast or neither. resolveType parses content with org.json and returns
 * the matching MessageContentType. As a side effect it fills at most one of the transient
 * deviceContent or broadcastContent fields. The nested enums map loose type strings onto fixed
 * constants, falling back to TEXT. Callers must call resolveType before reading the transient
 * fields, which deserialization leaves null.
 */
package com.dorrinia.android.common_models.moshi

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import app.feedback.DateUtils

@JsonClass(generateAdapter = true)
data class MessageContentMoshi(
        @Json(name = "id") val msgId: Long,
        @Json(name = "title") val title: String,
        @Json(name = "short_desc") val shortDesc: String,
        @Json(name = "content") val content: String,
        @Json(name = "created") val created: String,
        @Json(name = "read") val read: Boolean,
        @Json(name = "language") val language: String?,
        @Transient var deviceContent: DeviceMessageContentMoshi? = null,
        @Transient var broadcastContent: BroadcastMessageContentMoshi? = null
) {
    /**
     * Returns null when content is not valid JSON or a conversion throws, for example a model_id
     * of "12a" failing toInt. Each key is read with opt plus a safe cast, so a missing key and a
     * non-string value such as device_id: 5 are both treated as absent.
     */
    fun resolveType(): MessageContentType? {
        try {
            val json = JSONObject(content)
            val deviceIdVal = json.opt("device_id") as? String
            val deviceNameVal = json.opt("device_name") as? String
            val messageTypeVal = json.opt("message_type") as? String
            val messageVal = json.opt("message") as? String
            val createdTimeVal = json.opt("created_time") as? String
            val createdTimeObj = createdTimeVal?.let { DateUtils.parseDateTime(it) }
            val typeVal = json.opt("type") as? String
            val dataVal = json.opt("data") as? String
            // The device path needs all five device fields and also requires type and data to be
            // absent. Any content carrying type or data is therefore sent to the broadcast check,
            // even if every device field is present.
            if (deviceIdVal == null || deviceNameVal == null || messageTypeVal == null || messageVal == null || createdTimeObj == null || dataVal != null || typeVal != null) {
                // if is not device message, check if it is broadcast
                if (typeVal == null || dataVal == null) {
                    // Content that is valid JSON but matches neither shape, such as
                    // {"type":"html"} without data, yields ILLEGAL rather than null.
                    return MessageContentType.ILLEGAL
                }

                broadcastContent = BroadcastMessageContentMoshi(
                        broadcastType = BroadcastMessageContentType.fromValue(typeVal as String),
                        data = dataVal as String
                )
                return MessageContentType.BROADCAST
            } else {
                // is device type message
                deviceContent = DeviceMessageContentMoshi(
                        deviceId = deviceIdVal as String,
                        deviceName = deviceNameVal as String,
                        messageType = DeviceMessageContentType.fromValue(messageTypeVal as String),
                        message = messageVal as String,
                        modelId = (json.opt("model_id") as? String)?.toInt(),
                        manufacturerId = (json.opt("manufacturer_id") as? String)?.toInt(),
                        createdTime = createdTimeObj as Date,
                        createdTimeStr = createdTimeVal,
                        alertKey = json.opt("alert_key") as? String
                )
                // Only model_id, manufacturer_id and alert_key are optional here. The first two
                // become null when their keys are missing or not strings.
                return MessageContentType.DEVICE
            }
        } catch (e: Exception) {
            return null
        }
    }

    data class DeviceMessageContentMoshi constructor(
            val deviceId: String,
            val deviceName: String,
            val messageType: DeviceMessageContentType,
            val message: String,
            val modelId: Int?,
            val manufacturerId: Int?,
            val createdTime: Date,
            val createdTimeStr: String?,
            var alertKey: String?
    ) {
    }

    data class BroadcastMessageContentMoshi constructor(
            val broadcastType: BroadcastMessageContentType,
            val data: String
    ) {
    }

    @Keep
    enum class MessageContentType {
        ILLEGAL,
        DEVICE,
        BROADCAST
    }

    @Keep
    enum class DeviceMessageContentType {
        @Json(name = "text")
        TEXT,
        @Json(name = "link")
        LINK,
        @Json(name = "html")
        HTML;

        companion object {
            /**
             * Lowercases with Locale.ROOT so matching does not depend on the device locale.
             * "rich_text" maps to LINK, "HTML" maps to HTML, and every other value, including
             * "link", maps to TEXT.
             */
            fun fromValue(v: String): DeviceMessageContentType {
                return when (v.lowercase(Locale.ROOT)) {
                    "html" -> HTML
                    "rich_text" -> LINK
                    else -> TEXT
                }
            }

            /**
             * A static entry point for Java callers that just delegates to fromValue.
             */
            @JvmStatic
            fun parse(s: String): DeviceMessageContentType {
                return DeviceMessageContentType.fromValue(s)
            }
        }
    }

    @Keep
    enum class BroadcastMessageContentType {
        @Json(name = "text")
        TEXT,
        @Json(name = "html")
        HTML,
        @Json(name = "link")
        LINK;

        companion object {
            /**
             * Here "link" maps to LINK. Unknown strings such as "video" become TEXT.
             */
            fun fromValue(v: String): BroadcastMessageContentType {
                return when (v.lowercase(Locale.ROOT)) {
                    "html" -> HTML
                    "link" -> LINK
                    else -> TEXT
                }
            }

            @JvmStatic
            fun parse(s: String): BroadcastMessageContentType {
                return BroadcastMessageContentType.fromValue(s)
            }
        }
    }
}
