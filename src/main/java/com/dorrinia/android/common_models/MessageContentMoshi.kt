/*
 * Holds one message record read from JSON and can parse its content string as a nested JSON object
 * into device or broadcast details. The seven annotated fields come from the JSON record. The two
 * transient fields start null and are filled only by parseContentType, so callers must run that
 * method before reading deviceContent or broadcastContent.
 */
package com.dorrinia.android.common_models

import androidx.annotation.Keep
import app.feedback.DateUtils
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date
import org.json.JSONObject
import timber.log.Timber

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
             * Matching ignores case through lowercase(), so "RICH_TEXT" gives LINK and "Html"
             * gives HTML. Any other string, including "link" and "text", falls back to TEXT, so an
             * unknown value never fails.
             */
            fun fromValue(value: String): DeviceMessageContentType {

                return when (value.lowercase()) {
                    "rich_text" -> LINK
                    "html" -> HTML
                    else -> TEXT
                }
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
             * Also ignores case, but here "link" itself maps to LINK; an unknown value such as
             * "video" becomes TEXT.
             */
            fun fromValue(value: String): BroadcastMessageContentType {
                return when (value.lowercase()) {
                    "html" -> HTML
                    "link" -> LINK
                    else -> TEXT
                }
            }


        }
    }

    @Keep
    enum class MessageContentType {
        ILLEGAL,
        DEVICE,
        BROADCAST
    }

    /**
     * Holds the device details copied out of content; createdTimeStr keeps the raw text that
     * produced createdTime.
     */
    data class DeviceMessageContentMoshi(
            val deviceId: String,
            val deviceName: String,
            val messageType: DeviceMessageContentType,
            val message: String,

            val modelId: Int?,
            val manufacturerId: Int?,

            val createdTime: Date,
            val createdTimeStr: String?,

            var alertKey: String?
    )

    data class BroadcastMessageContentMoshi(
            val broadcastType: BroadcastMessageContentType,
            val data: String
    )

    /**
     * Returns DEVICE, BROADCAST or ILLEGAL and stores the matching details as a side effect. It
     * returns null after logging when anything throws, such as content that is not a JSON object
     * or a non-numeric model_id.
     */
    fun parseContentType(): MessageContentType? {
        try {
            val jsonObj = JSONObject(content)
            // Using opt with as? String turns both missing keys and non-string values into null,
            // so a numeric device_id counts as absent.
            val deviceId: String? = jsonObj.opt("device_id") as? String
            val deviceName: String? = jsonObj.opt("device_name") as? String
            val devMsgTypeStr: String? = jsonObj.opt("message_type") as? String
            val deviceMsg: String? = jsonObj.opt("message") as? String

            val createdTimeStr: String? = jsonObj.opt("created_time") as? String
            val createdTime: Date? = if (createdTimeStr != null) DateUtils.parseDateTime(createdTimeStr) else null

            val broadcastType: String? = jsonObj.opt("type") as? String
            val broadCastMsg: String? = jsonObj.opt("data") as? String

            return when {
                // The device shape needs all five device values and neither broadcast key. Device
                // fields plus "type" alone give ILLEGAL, while device fields plus both "type" and
                // "data" give BROADCAST.
                deviceId != null
                        && deviceName != null
                        && devMsgTypeStr != null
                        && deviceMsg != null
                        && createdTime != null
                        && broadCastMsg == null
                        && broadcastType == null -> {

                    val modelIdStr: String? = jsonObj.opt("model_id") as? String
                    val manufacturerIdStr: String? = jsonObj.opt("manufacturer_id") as? String

                    // The ids arrive as strings, so "42" becomes 42. The text "x42" throws
                    // NumberFormatException, which ends in a null return with deviceContent left
                    // unassigned.
                    val modelId: Int? = modelIdStr?.toInt()
                    val manufacturerId: Int? = manufacturerIdStr?.toInt()
                    val alertKey: String? = jsonObj.opt("alert_key") as? String
                    deviceContent = DeviceMessageContentMoshi(
                            deviceId,
                            deviceName,
                            DeviceMessageContentType.fromValue(devMsgTypeStr),
                            deviceMsg,
                            modelId,
                            manufacturerId,
                            createdTime,
                            createdTimeStr,
                            alertKey
                    )

                    MessageContentType.DEVICE
                }

                // Needs both broadcast keys; any other keys are ignored.
                broadcastType != null && broadCastMsg != null -> {

                    broadcastContent = BroadcastMessageContentMoshi(
                            BroadcastMessageContentType.fromValue(broadcastType),
                            broadCastMsg
                    )

                    MessageContentType.BROADCAST
                }

                else -> MessageContentType.ILLEGAL
            }
        } catch (ex: Exception) {
            // The exception is only logged; control then reaches the null return.
            Timber.d(ex)
        }

        return null
    }

}
