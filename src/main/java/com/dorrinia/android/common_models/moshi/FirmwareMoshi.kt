/*
 * Holds one firmware record whose properties are bound to snake_case JSON keys by @Json. Records
 * are ordered only by their firmware string, using the imported version comparator, so the other
 * fields play no part in sorting.
 */
package com.dorrinia.android.common_models.moshi

import com.dorrinia.android.common_models.utils.ComparisonResult
import app.version.VersionComparator as StringComparator
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FirmwareMoshi(
    @Json(name = "firmware_id") val firmwareId: String,
    @Json(name = "manufacturer") val manufacturer: String,
    @Json(name = "manufacturer_id") val manufacturerId: Int,
    @Json(name = "model") val model: String,
    @Json(name = "model_id") val modelId: Int,
    @Json(name = "firmware") val firmware: String,
    @Json(name = "download_link") val downloadLink: String,
    @Json(name = "checksum") val checksum: String,
    @Json(name = "brief") val brief: String,
    @Json(name = "published") val published: Boolean,
    @Json(name = "date") val date: String
) : Comparable<FirmwareMoshi> {

    /**
     * Maps ASCENDING to 1 and DESCENDING to -1, and gives 0 for any other result. So two records
     * with different ids but the same firmware string compare as equal, even though equals would
     * say they differ.
     */
    override operator fun compareTo(other: FirmwareMoshi): Int {
        return when (StringComparator.compare(firmware, other.firmware)) {
            ComparisonResult.ASCENDING -> 1
            ComparisonResult.DESCENDING -> -1
            else -> 0
        }
    }
}
