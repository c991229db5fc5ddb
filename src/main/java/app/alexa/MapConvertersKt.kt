/*
 * Converts map data parsed with Moshi into the app's map points, regions and walls. It also holds
 * a radians-to-degrees helper, a name check and a shared error handler. Nullable Moshi fields are
 * given defaults so that callers always receive complete models.
 */
package app.alexa

import com.dorrinia.android.common_models.moshi.MapPointFMoshi
import com.dorrinia.android.common_models.moshi.MapRegionMoshi
import com.dorrinia.android.common_models.moshi.MapRegionType
import com.dorrinia.android.common_models.moshi.MapVirtualWallMoshi
import app.map.MapPoint
import app.map.PhysicalPosition as VirtualWall
import kotlin.math.PI
import app.model.RegionModel
import app.model.RegionType

/**
 * ErrorLogger implements Throwable_Handler, so this object can be returned directly as a function
 * value.
 */
val errorHandler = ErrorLogger

// Map point conversions
fun MapPointFMoshi.toMapPoint(): MapPoint = MapPoint(x, y)

// Convert angle in radians to degrees
fun Float.radiansToDegrees(): Float {
    // A NaN input fails the require call with an IllegalArgumentException. For example, 1.5708f
    // converts to about 90.0.
    require(!isNaN()) { "Cannot convert NaN value." }
    return (this * 180 / PI).toFloat()
}

// Map region conversions
fun MapRegionType.toRegionType(): RegionType = when (this) {
    MapRegionType.SWEEP -> RegionType.SWEEP
    MapRegionType.FORBIDDEN -> RegionType.FORBIDDEN
    MapRegionType.MOP_FORBIDDEN -> RegionType.MOP_FORBIDDEN
}

/**
 * When a field is missing, the name becomes empty, there are no points, the type is SWEEP, and the
 * angle and count become zero.
 */
fun MapRegionMoshi.toRegion(): RegionModel = RegionModel(
    id = identity,
    name = name.orEmpty(),
    points = points?.map { it.toMapPoint() }?.toTypedArray() ?: emptyArray(),
    type = regionType?.toRegionType() ?: RegionType.SWEEP,
    angle = rad ?: 0f,
    count = count ?: 0
)

// Virtual wall conversions; the wall id keeps its default value
fun MapVirtualWallMoshi.toVirtualWall(): VirtualWall = VirtualWall(
    start = startPoint.toMapPoint(), end = endPoint.toMapPoint()
)

typealias Throwable_Handler = (Throwable) -> Unit

/**
 * Every caller receives the same ErrorLogger instance, which sends each throwable to Timber.e.
 */
fun getErrorHandler(): Throwable_Handler = errorHandler

// Accepts only letters, digits, whitespace and CJK ideographs
fun String.isValidName(): Boolean = 
    Regex("([a-zA-Z0-9\\s\\u4E00-\\u9FA5])*").matches(this)
