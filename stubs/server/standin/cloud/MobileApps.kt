// Stand-in for the cloud REST service (portal, EU portal and functions host) that the app calls
// over HTTP; compiled with the tests. This file: published app versions (/api/apps/latest) and
// their download.
package standin.cloud

import java.security.MessageDigest
import java.time.Instant
import java.util.UUID

class MobileApps {
    class Release(
        val id: String,
        val appName: String,
        val platform: String,
        val versionName: String,
        val versionCode: Int,
        val brief: String,
        val apk: ByteArray,
        val date: String
    )

    val releases = mutableListOf<Release>()

    fun publish(appName: String, versionName: String, versionCode: Int, brief: String, apk: ByteArray): Release {
        val release = Release(UUID.randomUUID().toString(), appName, "android", versionName, versionCode, brief, apk, Instant.now().toString())
        releases += release
        return release
    }
}

fun Router.mobileAppRoutes(state: CloudState) {
    // The newest release of the app; the oldest one published is the least supported version.
    route("GET", "/api/apps/latest") { request ->
        state.authorize(request)
        val releases = state.apps.releases.filter {
            it.appName == request.query["app_name"] && it.platform == (request.query["platform"] ?: "android")
        }
        val latest = releases.maxByOrNull { it.versionCode } ?: apiError(404, "NOT_FOUND", "No release of ${request.query["app_name"]}")
        val oldest = releases.minByOrNull { it.versionCode }!!
        Reply(200, mapOf(
            "app_id" to latest.id,
            "developer" to latest.appName,
            "platform" to latest.platform,
            "version_name" to latest.versionName,
            "version_code" to latest.versionCode,
            "least_supported_version_name" to oldest.versionName,
            "least_supported_version_code" to oldest.versionCode,
            "download_link" to "${request.origin()}/api/apps/${latest.id}/file",
            "checksum" to MessageDigest.getInstance("MD5").digest(latest.apk).joinToString("") { "%02x".format(it) },
            "brief" to latest.brief,
            "retired" to false,
            "release_date" to latest.date,
            "create_date" to latest.date
        ))
    }

    // The download link is fetched without a token.
    route("GET", "/api/apps/([^/]+)/file") { request ->
        val release = state.apps.releases.firstOrNull { it.id == request.params[0] } ?: apiError(404, "NOT_FOUND", "No such file")
        Reply(200, release.apk, mapOf("Content-Type" to "application/vnd.android.package-archive"))
    }
}
