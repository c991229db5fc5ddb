/*
 * Draws a bitmap through a matrix that holds a uniform scale factor, applied from the view's
 * top-left corner. Each measure pass recomputes that factor from the measured width. setImage
 * stores the bitmap and requests a layout, so onMeasure has set the scale before onDraw uses it.
 */
package com.dorrinia.android.robohome.views.controls.crop_image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import app.logging.Logger

public class CropImageView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    private val paint: Paint = Paint()
    private var image: Bitmap? = null
    /**
     * Holds only the scale set in onMeasure; no translation is ever applied.
     */
    private var matrix: Matrix = Matrix()

    protected override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bitmap = image
        if (bitmap != null && canvas != null) {
            canvas.drawBitmap(bitmap, matrix, paint)
        }
    }

    protected override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val bitmap = image
        if (bitmap != null) {
            val scaleX: Float
            if (bitmap.width > measuredWidth) {
                scaleX = measuredWidth.toFloat() / bitmap.width
            } else {
                scaleX = 1.0f
            }

            val scaleY: Float
            if (bitmap.height < measuredWidth) {
                scaleY = measuredWidth.toFloat() / bitmap.height
            } else {
                scaleY = 1.0f
            }

            // The smaller factor wins. For example, a 2000x1500 bitmap in a view measured 1000
            // wide gives scaleX 0.5, scaleY 1.0 and scale 0.5.
            val scale = Math.min(scaleX, scaleY)
            Logger.log("scale: ${scale}, scaleX: ${scaleX}, scaleY: ${scaleY}, width: ${width}, measuredWidth: ${measuredWidth}")
            matrix.setScale(scale, scale)
        }
    }

    /**
     * Asks for a new layout, as the scale is set on the next measure pass, not here.
     */
    public fun setImage(image: Bitmap) {
        this.image = image
        requestLayout()
        // Also schedules a redraw so onDraw picks up the new bitmap.
        invalidate()
    }
}
