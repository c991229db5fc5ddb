/*
 * Describes one page of results: its content items plus counts, page index and size, first and
 * last flags, and optional sort entries.
 */
package com.dorrinia.android.common_models.moshi

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PageMoshi<T>(
    @Json(name = "content") val content: List<T>,
    @Json(name = "totalElements") val totalElements: Long,
    @Json(name = "last") val isLast: Boolean,
    @Json(name = "totalPages") val totalPages: Long,
    @Json(name = "size") val size: Long,
    @Json(name = "number") val number: Long,
    @Json(name = "sort") var sort: List<PageSortMoshi>? = null,
    @Json(name = "first") val isFirst: Boolean,
    @Json(name = "numberOfElements") val numberOfElements: Long,
)
