/*
 * Holds one page of a paged JSON result: the page's items of type T plus totals, page position and
 * first/last flags, with @Json names binding each property to its key for the generated adapter.
 */
package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * sort is the only var and the only property with a default, null, so JSON may omit it.
 */
@JsonClass(generateAdapter = true)
public data class PageMoshi<T : Any>(
  /**
   * 具体内容，包含的数据
   */
  @Json(name = "content")
  public val content: List<T>,
  /**
   * 总元素个数
   */
  @Json(name = "totalElements")
  public val totalElements: Long,
  /**
   * 是否最后一页
   */
  @Json(name = "last")
  public val isLast: Boolean,
  /**
   * 总页数
   */
  @Json(name = "totalPages")
  public val totalPages: Long,
  /**
   * 每页的大小，也就是每页包含的元素最大可能个数
   */
  @Json(name = "size")
  public val size: Long,
  /**
   * 当前页码
   */
  @Json(name = "number")
  public val number: Long,
  /**
   * 排序方式
   */
  @Json(name = "sort")
  public var sort: List<PageSortMoshi>? = null,
  /**
   * 是否为第一页
   */
  @Json(name = "first")
  public val isFirst: Boolean,
  /**
   * 当前页面的具体元素个数
   */
  @Json(name = "numberOfElements")
  public val numberOfElements: Long
)
