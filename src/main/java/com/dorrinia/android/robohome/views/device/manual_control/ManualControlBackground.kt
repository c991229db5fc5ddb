/*
 * Paints three concentric filled circles, centred in the view, into a bitmap the size of the
 * measured view and sets that bitmap as the background. Each radius is a fraction of the height:
 * for a height of 1000 px they are 250, 100 and 80 px. A new bitmap is built on each layout pass.
 */
package com.dorrinia.android.robohome.views.device.manual_control

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.View

class ManualControlBackground : View {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Draws after super.layout so that the measured size is final.
     */
    override fun layout(l: Int, t: Int, r: Int, b: Int) {
        super.layout(l, t, r, b)
        drawBackground()
    }

    private fun drawBackground() {
        val circleRadius = 0.08
        val buttonRingRadius = 0.1
        val backgroundCircleRadius = 0.25
        val width = measuredWidth
        val height = measuredHeight
        // Before measurement the size is zero, and a bitmap cannot be created with a zero size.
        if (width <= 0 || height <= 0) return
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.isFilterBitmap = true
        paint.color = Color.parseColor("#FFFFFF")
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        paint.strokeWidth = 5f
        // The paint is reused, so this shadow falls behind all three circles.
        paint.setShadowLayer(15f, 0.0f, 0.0f, Color.parseColor("#E0E3E2"))
        // Integer division, so for odd sizes the centre rounds down by half a pixel.
        val x = width / 2
        val y = height / 2
        canvas.drawCircle(x.toFloat(), y.toFloat(), (backgroundCircleRadius * height).toFloat(), paint)

        paint.color = Color.parseColor("#F5F6F7")
        canvas.drawCircle(x.toFloat(), y.toFloat(), (buttonRingRadius * height).toFloat(), paint)

        paint.color = Color.parseColor("#59d98c")
        canvas.drawCircle(x.toFloat(), y.toFloat(), (circleRadius* height).toFloat(), paint)

        background = BitmapDrawable(context.resources, bitmap)
    }
}
