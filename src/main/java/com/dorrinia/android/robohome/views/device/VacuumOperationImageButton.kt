/*
 * Draws a bitmap as a touchable button, inset by half the inset attribute on each side, and while
 * pressed draws a blurred copy of that bitmap behind it as a shadow. The image and inset come from
 * styled attributes or setImageResource. Layout and setImageResource both rebuild the shadow
 * through createShadowImage, which needs a measured size first. The view listens to its own
 * touches to track the pressed flag and redraw, and tells a weakly held listener when a press ends
 * inside its bounds.
 */
package com.dorrinia.android.robohome.views.device

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.tesla.android.vacuum.goog.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.lang.ref.WeakReference

class VacuumOperationImageButton @JvmOverloads constructor(context: Context, attrs:AttributeSet?, defStyleAttr:Int, defStyleRes:Int) : View(
    context, attrs, defStyleAttr, defStyleRes), View.OnTouchListener{

	constructor(context: Context, attrs: AttributeSet):this(context, attrs, 0, 0)

	companion object

	/**
	 * Held weakly, so the button does not keep the listener alive; once the listener is collected,
	 * taps are silently dropped.
	 */
	private var operationListener:WeakReference<OperationListener>? = null

	private var pressedImage:Bitmap? = null
	private var pressed:Boolean = false
	private val sourceRect:Rect = Rect()
	private val destRect:RectF = RectF()
	private val bitmapPaint:Paint = Paint(Paint.ANTI_ALIAS_FLAG)
	private val shadowPaint:Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
		val cm:ColorMatrix = ColorMatrix()
		// All four scales are 1, so this filter leaves the shadow colours unchanged.
		cm.setScale(1f, 1f, 1f, 1f)
		colorFilter = ColorMatrixColorFilter(cm)
	}

	private var inset:Int = 0
	private var image:Bitmap? = null

		init {

			val array = context.theme.obtainStyledAttributes(attrs, R.styleable.VacuumOperationImageButton, defStyleAttr, defStyleRes)
			try {
				// Index 1 is the inset in pixels, 10 when absent; index 0 is the image resource,
				// and -1 means none, which leaves image null.
				inset = array.getDimensionPixelSize(1, 10)
				val image_resource = array.getResourceId(0, -1)
				if (image_resource != -1) {
					image = BitmapFactory.decodeResource(array.resources, image_resource)
				}
			} finally {
				array.recycle()
			}

			this.setOnTouchListener(this)
		}


		override fun layout(l:Int, t:Int, r:Int, b:Int) {
			super.layout(l, t, r, b)

			// Half the inset goes on each side: inset 10 on a 200x100 view gives 5,5 to 195,95.
			// This runs on every layout pass, as does the shadow rebuild.
			destRect.set(inset / 2f, inset / 2f, (width.toFloat() - inset / 2f), (height.toFloat() - inset / 2f))

			image?.let {
				createShadowImage(it)
			}
		}


		override fun onDraw(canvas:Canvas) {

			if (canvas == null) {
				return
			}

			// The shadow is drawn first, unscaled at the origin because it was already rendered at
			// view size, then the image on top.
			if (pressed && pressedImage != null) {
				canvas.drawBitmap(pressedImage!!, 0f, 0f, shadowPaint)
			}

			image?.let {
				sourceRect[0, 0, it.width] = it.height
				canvas.drawBitmap(it, sourceRect, destRect, bitmapPaint)
			}
			super.onDraw(canvas)
		}


		override fun onMeasure(widthMeasureSpec:Int, heightMeasureSpec:Int) {
			// Takes the spec sizes whatever the mode, so the view fills the space it is offered.
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
		}


		override fun onTouch(v:View?, event:MotionEvent?):Boolean {

			if (event == null) {
				return false
			}

			when (event.action and MotionEvent.ACTION_MASK) {
				MotionEvent.ACTION_DOWN -> {

					pressed = true
				}

				MotionEvent.ACTION_UP -> {

					pressed = false

					// Bounds are strict, so a release dragged outside the view or onto its edge
					// only clears the pressed state.
					if (event.x > 0 && event.x < width &&
							event.y > 0 && event.y < height) {

						operationListener?.let {
							it.get()?.onOperation(this)
						}
					}
				}

				MotionEvent.ACTION_CANCEL -> {

					pressed = false
				}
			}

			invalidate()

			// Consuming every event, ACTION_DOWN included, is what lets the later UP and CANCEL
			// reach this method.
			return true
		}

		fun setImageResource(resId:Int) {

			val bitmap = BitmapFactory.decodeResource(resources, resId)

			// If the view has not been measured yet, no shadow is made here; the next layout
			// builds it from image.
			createShadowImage(bitmap)

			image = bitmap
			invalidate()
		}

		// Renders the source into a view-sized bitmap and blurs it to serve as the pressed-state shadow.
		private fun createShadowImage(source:Bitmap):Job {

			// withContext waits for its child launch, so the caller blocks until the blur is done
			// and pressedImage is set.
			return runBlocking {

				withContext(Dispatchers.Default) {

					launch {

						if (measuredWidth > 0 && measuredHeight > 0) {

							val newBitmap = Bitmap.createBitmap(measuredWidth, measuredHeight, Bitmap.Config.ARGB_8888)
							newBitmap.eraseColor(Color.TRANSPARENT)
							val canvas = Canvas(newBitmap)

							val sourceRect = Rect(0, 0, source.width, source.height)
							val destRect = Rect(inset / 2, inset / 2, measuredWidth - inset / 2, measuredHeight - inset / 2)
							canvas.drawBitmap(source, sourceRect, destRect, bitmapPaint)

							// The radius is 6 dp capped at 25: density 2 gives 12, and density 5
							// gives 30, which becomes 25.
							val blurRadius = 25f.coerceAtMost(6f * resources.displayMetrics.density)

							val rs = RenderScript.create(context)

							val blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
							val allocIn = Allocation.createFromBitmap(rs, newBitmap)
							val allocOut = Allocation.createTyped(rs, allocIn.type)

							blur.setRadius(blurRadius)
							blur.setInput(allocIn) // 设置需要模糊处理的输入数据
							blur.forEach(allocOut)

							// The blur result overwrites the rendered bitmap, and then every
							// RenderScript object is released.
							allocOut.copyTo(newBitmap)

							allocIn.destroy()
							allocOut.destroy()
							blur.destroy()
							rs.destroy()

							pressedImage = newBitmap
						}
					}
				}
			}
		}
		
		/**
		 * Replaces any earlier listener; the caller must keep its own strong reference to the
		 * listener.
		 */
		fun setListener(listener:WeakReference<OperationListener>) {
			this.operationListener = listener
		}
		
		interface OperationListener {
		
			fun onOperation(button:VacuumOperationImageButton)
		}
	
}
