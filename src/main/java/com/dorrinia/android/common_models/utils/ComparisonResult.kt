package com.dorrinia.android.common_models.utils

/**
 * Outcome of comparing two version strings: ASCENDING when the second is newer than the first,
 * DESCENDING when it is older, SAME when they are equal.
 */
enum class ComparisonResult {
    ASCENDING,
    DESCENDING,
    SAME
}
