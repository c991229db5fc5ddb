/*
 * Pairs a supply's category with its detail record, read from the JSON keys category and supply.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SupplyMoshi(
    @Json(name = "category")
    val category: SupplyCategoryMoshi,
    @Json(name = "supply")
    val supply: SupplyDetailMoshi,
)
