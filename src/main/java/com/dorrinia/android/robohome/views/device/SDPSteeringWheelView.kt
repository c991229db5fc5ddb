package com.dorrinia.android.robohome.views.device

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * The steering wheel of manual control: a knob in a ring. While the knob is held off the centre,
 * the listener hears where it points, at most once per duration; let go, it springs back to the
 * centre over duration with the interpolator.
 */
class SDPSteeringWheelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    interface SteeringWheelListener {
        /**
         * angle: where the knob points, in degrees; 0 is up (forward), 90 right, -90 left, 180 and
         * -180 down. power: how far it is pulled, 0 to 100 percent of the ring. direction: 0 up,
         * 1 left, 2 right, 3 down. x: the angle off the wheel's up-down axis in radians (0 to PI);
         * y: the pull as a fraction (0 to 1). The robot reads x and y as the angle and distance of
         * the move.
         */
        fun onSteeringChanged(view: SDPSteeringWheelView?, angle: Int, power: Int, direction: Int, x: Double, y: Double)
    }

    private var listener: SteeringWheelListener? = null
    private var duration = 200L
    private var interpolator: Interpolator = LinearInterpolator()
    private var knobX = 0f
    private var knobY = 0f
    private var lastReport = 0L
    private var animator: ValueAnimator? = null

    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#F5F6F7")
        style = Paint.Style.FILL
    }
    private val knobPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#59d98c")
        style = Paint.Style.FILL
    }

    private val radius: Float
        get() = min(width, height) / 2f * 0.7f

    fun setDuration(duration: Long): SDPSteeringWheelView {
        this.duration = duration
        return this
    }

    fun setListener(listener: SteeringWheelListener?): SDPSteeringWheelView {
        this.listener = listener
        return this
    }

    fun setInterpolator(interpolator: Interpolator): SDPSteeringWheelView {
        this.interpolator = interpolator
        return this
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        canvas.drawCircle(cx, cy, radius, ringPaint)
        canvas.drawCircle(cx + knobX, cy + knobY, radius * 0.4f, knobPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                animator?.cancel()
                moveKnob(event.x - width / 2f, event.y - height / 2f)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                release()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * Puts the knob at this offset from the centre (kept inside the ring) and reports it, unless the
     * last report is younger than duration.
     */
    fun moveKnob(dx: Float, dy: Float) {
        val distance = sqrt(dx * dx + dy * dy)
        val scale = if (distance > radius && distance > 0f) radius / distance else 1f
        knobX = dx * scale
        knobY = dy * scale
        invalidate()
        if (distance == 0f || radius <= 0f) return
        val now = SystemClock.uptimeMillis()
        if (now - lastReport < duration) return
        lastReport = now
        // 0 up, clockwise positive: screen y grows downwards.
        val radians = atan2(knobX.toDouble(), -knobY.toDouble())
        val angle = (radians * 180 / PI).roundToInt()
        val pull = min(1.0, distance.toDouble() / radius)
        listener?.onSteeringChanged(this, angle, (pull * 100).roundToInt(), sectorOf(angle), abs(radians), pull)
    }

    /** The knob springs back to the centre. */
    fun release() {
        val startX = knobX
        val startY = knobY
        lastReport = 0L
        animator?.cancel()
        animator = ValueAnimator.ofFloat(1f, 0f).apply {
            duration = this@SDPSteeringWheelView.duration
            interpolator = this@SDPSteeringWheelView.interpolator
            addUpdateListener {
                val f = it.animatedValue as Float
                knobX = startX * f
                knobY = startY * f
                invalidate()
            }
            start()
        }
    }

    private fun sectorOf(angle: Int): Int = when {
        angle in -45..45 -> 0
        angle in -135..-46 -> 1
        angle in 46..135 -> 2
        else -> 3
    }
}
