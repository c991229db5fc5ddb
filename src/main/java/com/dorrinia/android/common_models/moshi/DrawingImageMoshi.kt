/*
 * Models a drawing as a three-level integer array read from the JSON key "lines", with equality
 * and hashing overridden to compare array contents.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DrawingImageMoshi(
    @Json(name = "lines") val points: Array<Array<Array<Int>>>
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DrawingImageMoshi

        // contentDeepEquals compares every nested element; comparing the arrays by reference would
        // make two identical drawings unequal.
        if (!points.contentDeepEquals(other.points)) return false

        return true
    }

    override fun hashCode(): Int {
        return points.contentDeepHashCode()
    }
}
