/*
 * Per-map cache entry that holds the parsed map, its drawing data, a bitmap stream and its load
 * state.
 */
package app.loadmap

import android.graphics.Bitmap
import app.map.MapData
import com.dorrinia.android.common_models.moshi.MapMoshi
import io.reactivex.subjects.BehaviorSubject

data class LoadMapCacheData(
    val mapId: String,
    var exploreMap: MapMoshi? = null,
    val exploreMapDataCache: MapData = MapData()
) {
    /**
     * Replays the latest bitmap to each new subscriber.
     */
    val bitmapSubject: BehaviorSubject<Bitmap> = BehaviorSubject.create<Bitmap>()
    var loadState: MapLoadState = MapLoadState.PENDING
}
