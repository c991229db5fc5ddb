/*
 * Holds one supply category decoded from the JSON keys "category_id" and "name"; both fields are
 * required and non-null.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SupplyCategoryMoshi(@Json(name = "category_id") val categoryId: Int,
                               @Json(name = "name") val categoryName: String,)
