package com.dorrinia.android.common_models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * 定时智能清扫设置
 */
@JsonClass(generateAdapter = true)
data class ScheduleSmartSweepInfo(
    /**
     * 智能清扫
     */
    @Json(name = "smart_sweep")
    var smartSweep: SmartSweepInfo? = null,
)
