/*
 * Paints a white background with a filled blue band over the top of the view whose lower edge is a
 * downward curve. The background is rebuilt as a new bitmap after every layout pass in which both
 * measured sizes are positive.
 */
package com.dorrinia.android.robohome.views.center

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.View

class DeviceCenterBackground(context: Context, attributeSet: AttributeSet?) : View(context, attributeSet) {
    private fun drawBackground() {
        val width = measuredWidth
        val height = measuredHeight

        // A zero size is skipped because Bitmap.createBitmap rejects non-positive dimensions, so
        // the view keeps its previous background until a real size arrives.
        if (width > 0 && height > 0) {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint()
            paint.isFilterBitmap = true
            paint.color = Color.parseColor("#174595")
            paint.isAntiAlias = true
            paint.style = Paint.Style.FILL
            paint.strokeWidth = 5.0f
            val path = Path()
            path.moveTo(0f, 0f)
            path.lineTo(0f, height * 0.5f)
            // The lower edge runs from half height on the left to half height on the right, pulled
            // down by a control point at 60%. For example, with width 1000 and height 400 it goes
            // from (0,200) to (1000,200) with control (500,240), so it dips to y=220 at the
            // centre.
            path.quadTo(width * 0.5f, height * 0.6f, width * 1.0f, height * 0.5f)
            path.lineTo(width * 1.0f, 0f)
            path.lineTo(0f, 0f)
            canvas.drawColor(Color.WHITE)
            canvas.drawPath(path, paint)

            background = BitmapDrawable(context.resources, bitmap)
        }
    }

    /**
     * This runs on every layout call, so each resize produces and installs a freshly allocated
     * bitmap.
     */
    override fun layout(l: Int, t: Int, r: Int, b: Int) {
        super.layout(l, t, r, b)
        drawBackground()
    }
}
