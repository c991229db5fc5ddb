/*
 * Decides whether the latest version string is higher, lower or equal to the current one by
 * parsing both with VersionParts and comparing major, minor, patch and build in that order,
 * stopping at the first field that differs. ASCENDING means latest is higher than current,
 * DESCENDING means it is lower.
 */
package app.version

import com.dorrinia.android.common_models.utils.ComparisonResult

object VersionComparator {
    fun compare(current: String, latest: String): ComparisonResult {
        val latestVersion = VersionParts(latest)
        val currentVersion = VersionParts(current)

        // The first branch catches full equality. The rest test one field at a time, so a lower
        // field only matters when all higher ones tie. Example: current "1.2.3_4" and latest
        // "1.3.0" have equal majors of 1, then minor 3 > 2, so the result is ASCENDING even though
        // latest's build defaults to 0.
        return when {
            latestVersion.getMajor() == currentVersion.getMajor()
                    && latestVersion.getMinor() == currentVersion.getMinor()
                    && latestVersion.getPatch() == currentVersion.getPatch()
                    && latestVersion.getBuild() == currentVersion.getBuild() -> {
                ComparisonResult.SAME
            }
            // Unparsable strings carry -1 in major, minor and patch, so compare("x", "0.0.0")
            // returns ASCENDING because 0 > -1.
            latestVersion.getMajor() > currentVersion.getMajor() -> {
                ComparisonResult.ASCENDING
            }
            latestVersion.getMajor() < currentVersion.getMajor() -> {
                ComparisonResult.DESCENDING
            }
            latestVersion.getMinor() > currentVersion.getMinor() -> {
                ComparisonResult.ASCENDING
            }
            latestVersion.getMinor() < currentVersion.getMinor() -> {
                ComparisonResult.DESCENDING
            }
            latestVersion.getPatch() > currentVersion.getPatch() -> {
                ComparisonResult.ASCENDING
            }
            latestVersion.getPatch() < currentVersion.getPatch() -> {
                ComparisonResult.DESCENDING
            }
            latestVersion.getBuild() > currentVersion.getBuild() -> {
                ComparisonResult.ASCENDING
            }
            latestVersion.getBuild() < currentVersion.getBuild() -> {
                ComparisonResult.DESCENDING
            }
            else -> {
                ComparisonResult.SAME
            }
        }
    }
}
