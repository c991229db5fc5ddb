/*
 * Holds a supply category's numeric id and name, mapped to the JSON keys category_id and name.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SupplyCategoryMoshi(
    @Json(name = "category_id")
    val categoryId: Int,
    @Json(name = "name")
    val categoryName: String,
)
