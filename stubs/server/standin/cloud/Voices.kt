// Stand-in for the cloud REST service (portal, EU portal and functions host) that the app calls
// over HTTP; compiled with the tests. This file: the voice packs a robot model can download
// (/api/voices).
package standin.cloud

class Voices {
    /** Voice packs, each a VoiceMoshi object. */
    val packs = mutableListOf<Map<String, Any?>>()
}

fun Router.voiceRoutes(state: CloudState) {
    // The packs of one model, newest first, one page at a time.
    route("GET", "/api/voices") { request ->
        state.authorize(request)
        val modelId = request.query["model_id"]?.toLongOrNull()
        val manufacturerId = request.query["manufacturer_id"]?.toLongOrNull()
        val all = state.voices.packs
            .filter { (it["model_id"] as? Number)?.toLong() == modelId && (it["manufacturer_id"] as? Number)?.toLong() == manufacturerId }
            .sortedByDescending { it["last_updated"] as? String }
        val size = request.query["size"]?.toIntOrNull()?.takeIf { it > 0 } ?: 20
        val page = request.query["page"]?.toIntOrNull() ?: 0
        val content = all.drop(page * size).take(size)
        Reply(200, pageOf(content, all.size, page, size))
    }
}
