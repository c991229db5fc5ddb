/*
 * Draws the robot marker as a fixed square view: a white disc, a blue rim stroked on the same
 * circle, and a blue triangle above the centre. The triangle path is rebuilt from the current size
 * on each draw.
 */
package com.dorrinia.android.robohome.views.controls.map_view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The robot on the map: a 24 dp disc with a mark pointing up, which is the robot's heading at
 * rotation 0. MapView places, scales and turns it.
 */
@SuppressLint("ViewConstructor")
class RobotImageView(context: Context) : View(context) {
    /**
     * Fixed once from the density; at density 2.0 this is 48 px.
     */
    private val size = (24 * resources.displayMetrics.density).roundToInt()
    private val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.WHITE
    }
    private val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * resources.displayMetrics.density
        color = Color.argb(255, 94, 153, 255)
    }
    private val headingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.argb(255, 94, 153, 255)
    }
    private val headingPath = Path()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's specs are ignored, so the view always measures size by size.
        setMeasuredDimension(size, size)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        // Taking off the whole stroke width keeps the rim, half of which lies outside the radius,
        // inside the view; 48 px at density 2 gives centre 24, stroke 4 and radius 20.
        val radius = min(cx, cy) - rimPaint.strokeWidth
        canvas.drawCircle(cx, cy, radius, bodyPaint)
        canvas.drawCircle(cx, cy, radius, rimPaint)
        // The path is reused, so the previous triangle must be cleared.
        headingPath.reset()
        // With radius 20 the tip is 14 px above the centre and the base 2 px above, running from 7
        // px left to 7 px right.
        headingPath.moveTo(cx, cy - radius * 0.7f)
        headingPath.lineTo(cx - radius * 0.35f, cy - radius * 0.1f)
        headingPath.lineTo(cx + radius * 0.35f, cy - radius * 0.1f)
        headingPath.close()
        canvas.drawPath(headingPath, headingPaint)
    }
}
