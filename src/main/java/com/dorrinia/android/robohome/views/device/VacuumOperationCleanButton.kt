/*
 * Draws a text view over a filled oval and, while a touch is held, a blurred copy of that oval
 * behind it as a shadow; a release inside the view notifies a weakly held listener. Each layout
 * sizes the oval to the view minus the inset, renders the background bitmap, then renders the
 * shadow bitmap from it. onTouch updates the pressed flag and invalidates, and onDraw reads that
 * flag to decide whether the shadow is drawn.
 */
package com.dorrinia.android.robohome.views.device

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.RectF
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

class VacuumOperationCleanButton(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int
) : AppCompatTextView(context, attrs, defStyleAttr), View.OnTouchListener {

    companion object

    interface CleanButtonListener {
        fun onCleanRequested(button: VacuumOperationCleanButton)
    }

    constructor(context: Context, attrs: AttributeSet) : this (context, attrs, 0)

    /**
     * Held weakly so the button never keeps its listener alive; once the listener is collected,
     * taps are ignored.
     */
    private var listener: WeakReference<CleanButtonListener>? = null
    private var backgroundImage: Bitmap? = null
    private var shadowImage: Bitmap? = null
    private var pressed = false

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        colorFilter = ColorMatrixColorFilter(ColorMatrix().apply {
            @Suppress("INACCESSIBLE_TYPE")
            setScale(1F, 1F, 1F, 1F)
        })
    }
    private val bounds = RectF()
    /**
     * Total pixels taken off width and height; the oval sits offset by half on each side, so a
     * 100x100 view with inset 10 gets a 90x90 oval drawn at (5, 5).
     */
    private var inset = 0
    private var color = 0

    init {
        val a = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.VacuumOperationCleanButton,
            defStyleAttr,
            0
        )
        try {
            // Styleable index 1 is the inset, defaulting to 10 px; index 0 below is the fill
            // color.
            inset = a.getDimensionPixelSize(1, 10)
            color = a.getColor(
                0,
                a.resources.getColor(android.R.color.holo_blue_dark)
            )
            fillPaint.color = color
        } finally {
            // Recycled in finally so the typed array is released even if reading an attribute
            // throws.
            a.recycle()
        }

        setOnTouchListener(this)
    }

    override fun layout(l: Int, t: Int, r: Int, b: Int) {
        super.layout(l, t, r, b)
        // Bounds start at the origin because they serve both as the bitmap size and as the oval's
        // rectangle inside it.
        bounds.set(0F, 0F, (width - inset).toFloat(), (height - inset).toFloat())
        // An inset at least as large as the view leaves no area, so both bitmaps are cleared,
        // createBitmap never gets a non-positive size, and only the text is drawn.
        if (bounds.width() <= 0F || bounds.height() <= 0F) {
            backgroundImage = null
            shadowImage = null
            return
        }
        // The shadow is built from the background bitmap, so the background must exist first.
        createBackgroundImage()
        backgroundImage?.let {
            createShadowImage(it)
        }
    }

    override fun onDraw(canvas: Canvas) {
        canvas
            ?.apply {
                // The shadow bitmap is inset pixels larger and holds the source at inset/2, so
                // drawing it at 0,0 lines its blur up under the background drawn at inset/2.
                if (pressed) {
                    shadowImage?.let {
                        drawBitmap(it, 0F, 0F, shadowPaint)
                    }
                }
                backgroundImage?.let {
                    drawBitmap(it, inset/2F, inset/2F, fillPaint)
                }
            } ?: return super.onDraw(canvas)
        // Text is drawn last so it stays on top of the oval.
        super.onDraw(canvas)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The spec sizes are taken whatever the mode, so the text content never affects the
        // measured size.
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        event ?: return false

        // Masking removes pointer-index bits, so extra-pointer actions fall to the empty branch.
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                pressed = true
            }
            MotionEvent.ACTION_UP -> {
                pressed = false
                // Strict comparisons mean a release exactly on the edge or outside the view only
                // clears the pressed state.
                if (event.x > 0
                    && event.x < width
                    && event.y > 0
                    && event.y < height) {
                    listener?.get()?.onCleanRequested(this)
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                pressed = false
            }
            else -> {}
        }
        invalidate()
        // Consuming every event keeps the rest of the gesture coming to this listener.
        return true
    }

    fun setListener(listener: WeakReference<CleanButtonListener>) {
        this.listener = listener
    }

    /**
     * runBlocking waits for the launched job, so backgroundImage is set before layout passes it to
     * createShadowImage.
     */
    private fun createBackgroundImage(): Job = runBlocking {
        withContext(Dispatchers.Default) {
            launch {
                backgroundImage = Bitmap.createBitmap(
                    bounds.width().toInt(),
                    bounds.height().toInt(),
                    Bitmap.Config.ARGB_8888)
                Canvas(backgroundImage!!)
                    .drawOval(bounds, fillPaint)
            }
        }
    }

    // Blurs an inset-enlarged copy of the source, drawn behind it while pressed.
    private fun createShadowImage(source: Bitmap) = runBlocking {
        withContext(Dispatchers.Default) {
            launch {
                val bitmap = Bitmap.createBitmap(
                    source.width + inset,
                    source.height + inset,
                    Bitmap.Config.ARGB_8888
                )
                bitmap.eraseColor(Color.TRANSPARENT)
                Canvas(bitmap)
                    .drawBitmap(source, inset / 2F, inset / 2F, fillPaint)
                // Six dp capped at 25: density 3 gives 18, density 5 gives 30, which becomes 25.
                var radius = Math.min(25F, 6F * resources.displayMetrics.density)
                val rs = RenderScript.create(context)
                val blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
                val input = Allocation.createFromBitmap(rs, bitmap)
                val output = Allocation.createTyped(rs, input.type)
                blur.apply {
                    setRadius(radius)
                    setInput(input)
                    forEach(output)
                }
                // The blurred pixels overwrite the padded copy, after which every RenderScript
                // object is destroyed.
                output.copyTo(bitmap)

                input.destroy()
                output.destroy()
                blur.destroy()
                rs.destroy()
                shadowImage = bitmap
            }
        }
    }
}
