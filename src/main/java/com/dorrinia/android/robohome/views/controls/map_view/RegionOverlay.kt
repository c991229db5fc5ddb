/*
 * Places a bitmap on the map through a matrix that holds only scale and translation. From that
 * matrix it derives the bitmap's center, its bounds and hit boxes for handles at its top-right and
 * bottom-right corners. Matrix values follow the standard layout: indexes 0 and 4 are the X and Y
 * scales, and 2 and 5 are the translations. zoomTo rescales around the current center by
 * rebuilding the matrix and then calling centerAt.
 */
package com.dorrinia.android.robohome.views.controls.map_view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import com.tesla.android.vacuum.goog.R
import app.map.MapPoint
import app.logging.Logger

internal class RegionOverlay(context: Context, val picture: Bitmap, private val parentCenter: MapPoint) {
    val matrix: Matrix = Matrix()
    var snapshot: Bitmap? = null
    val rotateIcon = BitmapFactory.decodeResource(context.resources, R.mipmap.activity_device_region_clean_rotate)
    val zoomIcon = BitmapFactory.decodeResource(context.resources, R.mipmap.activity_device_region_clean_zoom)

    fun computeCenter(): MapPoint {
        val values = FloatArray(9)
        matrix.getValues(values)

        // Example: translation (50,30), scale 2 and a 100x80 picture give the center (150,110);
        // the half sizes use integer division.
        return MapPoint(
            values[2] + (picture.width / 2) * values[0],
            values[5] + (picture.height / 2) * values[4]
        )
    }

    fun computeBounds(): RectF {
        val values = FloatArray(9)
        matrix.getValues(values)

        // The same example gives the bounds (50,30,250,190).
        val left = values[2]
        val top = values[5]
        val right = left + picture.width * values[0]
        val bottom = top + picture.height * values[4]

        return RectF(left, top, right, bottom)
    }

    fun computeRotateHandleBounds(): RectF {
        val values = FloatArray(9)
        matrix.getValues(values)

        val center = computeCenter()
        // The rotate handle sits on the top-right corner, (250,30) in the example above.
        val rotateIconCenter = MapPoint(
            center.x + (picture.width / 2) * values[0],
            center.y - (picture.height / 2) * values[4]
        )

        return RectF(
            rotateIconCenter.x - (rotateIcon.width / 2).toFloat(),
            rotateIconCenter.y - (rotateIcon.height / 2).toFloat(),
            rotateIconCenter.x + (rotateIcon.width / 2).toFloat(),
            rotateIconCenter.y + (rotateIcon.height / 2).toFloat()
        )
    }

    fun computeZoomHandleBounds(): RectF {
        val values = FloatArray(9)
        matrix.getValues(values)

        val center = computeCenter()
        // The zoom handle sits on the bottom-right corner, (250,190) in that example, and its box
        // uses the rotate icon's size.
        val rotateIconCenter = MapPoint(
            center.x + (picture.width / 2) * values[0],
            center.y + (picture.height / 2) * values[4]
        )

        return RectF(
            rotateIconCenter.x - (rotateIcon.width / 2).toFloat(),
            rotateIconCenter.y - (rotateIcon.height / 2).toFloat(),
            rotateIconCenter.x + (rotateIcon.width / 2).toFloat(),
            rotateIconCenter.y + (rotateIcon.height / 2).toFloat()
        )
    }

    fun centerAt(x: Float, y: Float) {
        val values = FloatArray(9)
        matrix.getValues(values)
        val scaleX = values[0]
        val scaleY = values[0]

        // setTranslate followed by postScale maps a point p to scale*(p+t), so the translation is
        // in unscaled units. With x=150, scale 2 and width 100, it is 25, which becomes 50 after
        // scaling and puts the center back at 150.
        val translateX = (x / scaleX) - picture.width / 2
        val translateY = (y / scaleY) - picture.height / 2

        matrix.setTranslate(translateX, translateY)
        matrix.postScale(scaleX, scaleY)
    }

    fun zoomTo(x: Float, y: Float) {
        val values = FloatArray(9)
        matrix.getValues(values)

        val center = computeCenter()
        // Clearing first lets postScale set the scale absolutely, and centerAt then restores the
        // center using that scale.
        matrix.reset()
        val offsetX = picture.width * values[0]
        val offsetY = picture.height * values[4]
        val zoomHandleBase = MapPoint(
            center.x + offsetX / 2,
            center.y + offsetY / 2
        )

        // The new scale is the old one times the drag's x offset from the center, divided by the
        // current half width. With scale 1, center x 150 and width 100, the handle is at 200, so a
        // drag to x=250 gives 2. Only x counts; a drag at the center's x gives 0, and one left of
        // it gives a negative scale.
        val newScale = (values[0]) * ((x - center.x) / (zoomHandleBase.x - center.x))
        Logger.log("origin scale: ${values[0]}, newScale: ${newScale}")

        matrix.postScale(newScale, newScale)
        centerAt(center.x, center.y)
    }

    companion object
}
