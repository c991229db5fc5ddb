/*
 * Describes one device model as read from JSON: a numeric id, a name, a type and a list of feature
 * strings. getFixedFeatures turns the feature strings into RobotCommand values and caches that
 * list in fixedFeatures. fixedFeatures is marked transient and is not read from JSON.
 */
package com.dorrinia.android.robohome.service.device

import app.device.RobotCommand
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceConfigModel(
    @Json(name = "model_id")
    val modelId: Int,

    @Json(name = "model")
    val modelName: String,

    @Json(name = "type")
    val type: String,

    @Json(name = "features")
    val features: Array<String>,

    @Transient
    private var fixedFeatures: List<RobotCommand>? = null
) {
    /**
     * Strings that RobotCommand.fromValue cannot map are dropped. For example, if only "a" of
     * ["a","b"] maps, the result has one command. Later calls return the cached list.
     */
    fun getFixedFeatures() : List<RobotCommand>{
        fixedFeatures?.let {
            return it
        }
        val features = mutableListOf<RobotCommand>()
        this.features.forEach {
            RobotCommand.fromValue(it)?.let { command ->
                features.add(command)
            }
        }
        fixedFeatures = features
        return features
    }
}
