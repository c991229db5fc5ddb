/*
 * Holds a supply's id, name, duration, usage time and creation text as read from JSON.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SupplyDetailMoshi(
    @Json(name = "supply_id")
    val supplyId: Int,
    @Json(name = "name")
    val name: String,
    @Json(name = "duration")
    val duration: Long,
    @Json(name = "usage_time")
    val usageTime: Long,
    @Json(name = "created")
    val created: String,
) {
    /**
     * Derived from name when the object is built, and the JSON adapter may overwrite it.
     */
    var type: SupplyType = SupplyType.fromRawValue(name)
}
