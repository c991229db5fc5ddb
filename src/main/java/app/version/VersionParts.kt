/*
 * Breaks a version string into four integers that VersionComparator compares field by field. All
 * parsing happens once in init, and the values are only read back through the getters.
 */
package app.version

/**
 * Parses a version of the form "major.minor.patch_build".
 * Unparsable version numbers become -1, a missing or unparsable build becomes 0.
 */
internal class VersionParts(version: String) {
    private val build: Int
    private val major: Int
    private val minor: Int
    private val patch: Int

    init {
        val split = version.split("_")
        if (split.isNotEmpty()) {
            val split2 = split[0].split(".")
            // Major, minor and patch stand or fall together. If there are not exactly three dot
            // parts, or any of them is not an integer, all three become -1, so "2.10" and "2.x.5"
            // both yield -1, -1, -1.
            if (split2.size != 3 || split2[0].toIntOrNull() == null || split2[1].toIntOrNull() == null || split2[2].toIntOrNull() == null) {
                this.major = -1
                this.minor = -1
                this.patch = -1
            } else {
                this.major = split2[0].toInt()
                this.minor = split2[1].toInt()
                this.patch = split2[2].toInt()
            }
            // Only the part after the first underscore is read: "1.2.3_37" gives build 37,
            // "1.2.3_7_9" gives 7, and "1.2.3" or "1.2.3_b" give 0.
            this.build = if (split.size < 2 || split[1].toIntOrNull() == null) 0 else split[1].toInt()
        } else {
            this.major = -1
            this.minor = -1
            this.patch = -1
            this.build = 0
        }
    }

    fun getBuild(): Int {
        return this.build
    }

    fun getMajor(): Int {
        return this.major
    }

    fun getMinor(): Int {
        return this.minor
    }

    fun getPatch(): Int {
        return this.patch
    }
}
