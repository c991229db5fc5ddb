/*
 * Builds a toolbar in code inside a FrameLayout: a centred, bold, single-line title, a left slot
 * holding a text label, a circular image or a back arrow, and a right slot holding a text label or
 * up to two image buttons in a right-to-left LinearLayout. The constructor reads styled attributes
 * and creates only the views they ask for. The ensure methods create each view once and are reused
 * by the public setters. The setters hide competing views in a slot when they switch its content.
 * Clicks reach the delegate as TitleBarPart values.
 */
package com.dorrinia.android.robohome.views.controls

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.tesla.android.vacuum.goog.R.styleable as ResourceIds
import app.ui.TitleBarListener
import app.ui.TitleBarPart
import com.tesla.android.vacuum.goog.R

class CenterToolbar(context: Context, attributeSet: AttributeSet?) : FrameLayout(context, attributeSet) {
    private val titleView: TextView
    /**
     * While this is null, every click is dropped by the notify methods.
     */
    private var delegate: TitleBarListener? = null
    private var title: String? = null
    /**
     * Besides the back arrow, ensureLeftButtonView reads this flag to decide whether the left text
     * label shows.
     */
    private var backButtonVisible = false

    private var leftButtonLabel: String? = null
    private var rightButtonLabel: String? = null

    /**
     * Each view reference stays null until its ensure method creates it; later calls reuse the
     * same instance.
     */
    private var backButton: ImageView? = null
    private var rightButton1: ImageView? = null
    private var rightButton2: ImageView? = null
    private var rightButtonsLayout: LinearLayout? = null

    private var rightButtonTextView: TextView? = null
    private var leftButtonView: TextView? = null

    private var leftImageButton: ImageView? = null
    /**
     * These hold image resource ids; after the constructor, -1 means no image was configured.
     */
    private var rightButton1ImageRes: Int = 0
    private var rightButton2ImageRes: Int = 0
    private var leftImageRes: Int = 0

    init {
        var titleColor = Color.BLACK
        context.theme.obtainStyledAttributes(attributeSet,
            ResourceIds.CenterToolbar,
            0, 0
        ).apply {
            // The try/finally recycles the TypedArray even if reading an attribute throws.
            try {
                // -1 marks an unset image.
                title = getString(R.styleable.CenterToolbar_toolbarTitle)
                backButtonVisible = this.getBoolean(R.styleable.CenterToolbar_toolbarBackVisible, false)
                leftButtonLabel = getString(R.styleable.CenterToolbar_toolbarLeftText)
                rightButtonLabel = getString(R.styleable.CenterToolbar_toolbarRightText)
                rightButton1ImageRes = getResourceId(R.styleable.CenterToolbar_toolbarRightImage1, -1)
                val backgroundColor = getColor(R.styleable.CenterToolbar_toolbarBackgroundColor, Color.WHITE)
                var newButton2Image = getResourceId(R.styleable.CenterToolbar_toolbarRightImage2, -1)
                // When only the second image is set, it moves into slot one. For example, image1
                // unset and image2 = X gives rightButton1ImageRes = X and rightButton2ImageRes =
                // -1, so a lone image always lands on button 1.
                if (rightButton1ImageRes == -1) {
                    rightButton1ImageRes = newButton2Image
                    rightButton2ImageRes = -1
                } else {
                    rightButton2ImageRes = newButton2Image
                }
                // Stored in a local so the title view, built after this block, can use it.
                titleColor = getColor(R.styleable.CenterToolbar_toolbarTitleColor, Color.BLACK)
                leftImageRes = getResourceId(R.styleable.CenterToolbar_toolbarLeftImage, -1)
                setBackgroundColor(backgroundColor)

            } finally {
                recycle()
            }
        }

        //init title
        titleView = TextView(context,).apply {
            // Style.
            textSize = 17f
            // Keeps the current typeface family and only adds bold.
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(titleColor)
            // At most 10 ems wide; a longer title is cut with an ellipsis at the end.
            maxEms = 10
            setSingleLine(true)
            ellipsize = TextUtils.TruncateAt.END
            text = title ?: ""
        }
        LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).also {
            it.gravity = Gravity.CENTER
        }.apply {
            addView(titleView, this)
        }


        //init left button

        if (!TextUtils.isEmpty(leftButtonLabel)) {
            // Left-slot precedence is text label, then image, then back arrow; only the first
            // configured one is created here.
            ensureLeftButtonView()
        } else if (leftImageRes != -1) {
            ensureLeftImage()
        } else if (backButtonVisible) {
            ensureBackButton()
        }
        //init right button
        if (!rightButtonLabel.isNullOrEmpty()) {
            // A right text label wins over images. Button 2 is only created after button 1, which
            // the promotion above guarantees whenever any image was given.
            ensureRightButtonView()
        } else if (rightButton1ImageRes != -1) {
            ensureRightButton1()
            if (rightButton2ImageRes != -1) {
                ensureRightButton2()
            }
        }
    }

    /**
     * Creates the arrow once, then on every call syncs its visibility to backButtonVisible.
     */
    private fun ensureBackButton() {
        if (backButton == null) {
            backButton = ImageView(context).also {
                it.setImageResource(R.mipmap.control_toolbar_back)
                // Converts 2dp to pixels for the current density; at density 3 this is 6px.
                val padding = this.resources.displayMetrics.let { met ->
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, met)
                }.toInt()
                it.setPadding(padding, padding, padding, padding)

                it.setOnClickListener {
                    notifyBack()
                }
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).also { lp ->
                    lp.gravity = Gravity.CENTER_VERTICAL
                    val metrics = resources.displayMetrics
                    lp.marginStart = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        12f, metrics).toInt()
                }.apply {
                    addView(it, this)
                }

            }
        }
        backButton?.visibility =  if (backButtonVisible) VISIBLE else GONE

    }

    /**
     * The container must exist before either image button, because both buttons are added into it.
     * Its right-to-left direction puts the first-added button, button 1, at the far end edge.
     */
    private fun ensureRightButton1() {

        if (rightButtonsLayout == null) {
            rightButtonsLayout = LinearLayout(context).also {
                it.orientation = LinearLayout.HORIZONTAL
                it.layoutDirection = View.LAYOUT_DIRECTION_RTL
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).also { params ->
                    params.gravity = Gravity.CENTER_VERTICAL or Gravity.END
                    val liMeasure = resources.displayMetrics
                    params.marginEnd = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, liMeasure).toInt()
                }.apply {
                    addView(it, this)
                }
            }
        }
        // Showing image buttons hides the right text label.
        rightButtonTextView?.visibility = GONE

        if (rightButton1 == null) {
            rightButton1 = ImageView(context).also {
                val padding = resources.displayMetrics.let { met ->
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, met)
                }.toInt()
                it.setPadding(padding, padding,padding, padding)
                it.setOnClickListener { notifyRightButton1() }
                LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).also { params ->
                    params.gravity = Gravity.CENTER_HORIZONTAL
                    val margin = resources.displayMetrics.let { met ->
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, met)
                    }.toInt()
                    params.setMargins(margin, 0, margin, 0)
                }.apply { rightButtonsLayout?.addView(it, this) }
            }
        }

        // An unset id (-1) is skipped, so the button keeps whatever image it already had.
        if (rightButton1ImageRes != -1) {
            rightButton1?.setImageResource(rightButton1ImageRes)
        }
        // Button 2 is created here too when an id is waiting. So calling setRightButton2Image
        // before the container exists still shows its image once button 1 is set up.
        if (rightButton2 == null && rightButton2ImageRes != -1) {
            ensureRightButton2()
        }
    }

    /**
     * Returns without creating anything while the container is missing. The stored id is then
     * applied later, through ensureRightButton1.
     */
    private fun ensureRightButton2() {
        if (rightButtonsLayout == null) {
            return
        }

        if (rightButton2 == null) {

            rightButton2 = ImageView(context).also {
                val padding = resources.displayMetrics.let { met ->
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, met)
                }.toInt()
                it.setPadding(padding, padding,padding, padding)
                it.setOnClickListener { notifyRightButton2() }
                LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).also { params ->
                    params.gravity = Gravity.CENTER_HORIZONTAL
                    val margin = resources.displayMetrics.let { met ->
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, met)
                    }.toInt()
                    params.setMargins(margin, 0, margin, 0)
                }.apply { rightButtonsLayout?.addView(it, this) }
            }
        }

        if (rightButton2ImageRes != -1) {
            rightButton2?.setImageResource(rightButton2ImageRes)
        }
    }

    /**
     * Creates the label once. On every call its visibility is the opposite of backButtonVisible.
     */
    private fun ensureLeftButtonView() {
        if (leftButtonView == null) {
            TextView(context).also {
                leftButtonView = it
                it.textSize = 15f
                it.setTypeface(it.typeface, Typeface.BOLD)
                it.setTextColor(context.resources.getColor(R.color.colorAccent))
                it.setSingleLine(true)
                it.setOnClickListener { notifyLeftText() }
                it.text = leftButtonLabel ?: ""
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).also { lp ->
                    lp.gravity = Gravity.CENTER_VERTICAL
                    val metrics = resources.displayMetrics
                    lp.marginStart = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        12f, metrics).toInt()
                }.apply {
                    addView(it, this)
                }
            }
        }
        leftButtonView?.visibility =  if (backButtonVisible) GONE else VISIBLE
    }

    /**
     * The button is square, with a side equal to the theme's action bar height minus 18dp; with a
     * 56dp bar it is 38dp.
     */
    private fun ensureLeftImage() {
        if (leftImageButton == null) {
            leftImageButton = ImageView(context).also {
                it.setOnClickListener { notifyLeftButton() }
                val tv = TypedValue()
                context.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)
                val actionBarHeight = (TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics) - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f, resources.displayMetrics)).toInt()
                LayoutParams(actionBarHeight, actionBarHeight).also { lp ->
                    lp.gravity = Gravity.CENTER_VERTICAL
                    val metrics = resources.displayMetrics
                    lp.marginStart = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        6f, metrics).toInt()
                }.apply {
                    addView(it, this)
                }
            }
            // On first creation the image takes over the left slot: the back flag is cleared, and
            // both the arrow and the text label are hidden.
            backButtonVisible = false
            backButton?.visibility = GONE
            leftButtonView?.visibility = GONE
        }
        // setLeftImage calls back into this method only while leftImageButton is null. By now the
        // button exists, so the nested call just sets the configured image. A caller's bitmap
        // passed to setLeftImage is applied afterwards and replaces it.
        if (leftImageRes != -1) {
            val bitmap = BitmapFactory.decodeResource(resources, leftImageRes)
            setLeftImage(bitmap)
        }

    }

    /**
     * Creates the label once; each call also hides the image-button container so only the text
     * shows in the right slot.
     */
    private fun ensureRightButtonView() {
        if (rightButtonTextView == null) {
            TextView(context).also {
                rightButtonTextView = it
                it.textSize = 15f
                it.setTypeface(it.typeface, Typeface.BOLD)
                it.setTextColor(context.resources.getColor(R.color.colorAccent))
                it.setSingleLine(true)
                it.setOnClickListener { notifyRightText() }
                it.text = rightButtonLabel ?: ""

                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).also { lp ->
                    lp.gravity = Gravity.CENTER_VERTICAL or Gravity.END
                    val metrics = resources.displayMetrics
                    lp.marginEnd = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        6f, metrics).toInt()
                }.apply {
                    addView(it, this)
                }

            }
        }
        rightButtonsLayout?.visibility = View.GONE
    }
    /**
     * Turning the arrow on hides the text label. Turning it off shows the label and hides the left
     * image. The arrow is created lazily only when it is turned on.
     */
    fun setBackButtonVisibility(visible: Boolean) {
        backButtonVisible = visible
        if (visible) {
            leftButtonView?.visibility = GONE

        } else {
            leftButtonView?.visibility = VISIBLE
            leftImageButton?.visibility = GONE
        }
        if (backButton == null && this.backButtonVisible) {
            ensureBackButton()
        }
        backButton?.visibility = if (visible) VISIBLE else GONE
    }

    fun setLeftButtonText(resId: Int) {
        setLeftButtonText(context.getString(resId))
    }

    /**
     * The flag is cleared before ensureLeftButtonView runs, so a newly created label starts out
     * visible.
     */
    fun setLeftButtonText(value: String) {
        backButtonVisible = false

        backButton?.visibility = GONE
        leftImageButton?.visibility = GONE

        leftButtonLabel = value
        if (leftButtonView == null) {
            ensureLeftButtonView()
        }
        leftButtonView?.text = value
    }

    /**
     * Gives callers the right text view, or null if no right label has been created yet.
     */
    val rightButtonText: TextView?
        get() = if (rightButtonTextView == null) {
            null
        } else rightButtonTextView

    /**
     * The bitmap is wrapped in a RoundedBitmapDrawable marked circular, so it is drawn clipped to
     * a circle.
     */
    fun setLeftImage(bitmap: Bitmap) {

        if (leftImageButton == null) {
            ensureLeftImage()
        }
        val drawable = RoundedBitmapDrawableFactory.create(resources, bitmap)
        drawable.isCircular = true
        leftImageButton?.setImageDrawable(drawable)

    }
    /**
     * The id is stored first so that ensureRightButton1 applies it if it has to create the button.
     */
    fun setRightButton1Image(rid: Int) {
        rightButton1ImageRes = rid
        rightButtonTextView?.visibility = GONE
        rightButtonsLayout?.visibility = VISIBLE
        if (rightButton1 == null) {
            ensureRightButton1()
        }
        rightButton1?.setImageResource(rid)
    }

    /**
     * If the container does not exist yet, ensureRightButton2 returns early and this call shows
     * nothing. The stored id is used when button 1 is later set up.
     */
    fun setRightButton2Image(rid: Int) {
        rightButton2ImageRes = rid
        rightButtonTextView?.visibility = GONE
        rightButtonsLayout?.visibility = VISIBLE
        if (rightButton2 == null) {
            ensureRightButton2()
        }
        rightButton2?.setImageResource(rid)
    }

    fun setRightButtonText(resId: Int) {
        setRightButtonText(context.getString(resId))
    }

    /**
     * Hides the image container; an existing label just gets the new text.
     */
    fun setRightButtonText(value: String) {
        rightButtonsLayout?.visibility = GONE
        rightButtonLabel = value
        if (rightButtonTextView == null) {
            ensureRightButtonView()
        }
        rightButtonTextView?.text = value
    }

    /**
     * Only the right text label is affected: true sets it GONE and false sets it VISIBLE. The
     * image buttons are left as they are.
     */
    fun setRightButtonVisibility(visible: Boolean) {
        if (visible) {
            rightButtonTextView?.visibility = GONE
        } else {
            rightButtonTextView?.visibility = VISIBLE
        }
    }

    fun setTitle(resId: Int) {
        setTitle(context.getText(resId))
    }

    /**
     * A string copy is kept so getTitle can return it.
     */
    fun setTitle(value: CharSequence) {
        title = value.toString()
        titleView.text = value
    }

    private fun notifyBack()  {
        delegate?.onTitleBarAction(TitleBarPart.BACK)
    }

    private fun notifyRightButton1() {
        delegate?.onTitleBarAction(TitleBarPart.RIGHT_BUTTON_ONE)
    }

    private fun notifyRightButton2() {
        delegate?.onTitleBarAction(TitleBarPart.RIGHT_BUTTON_TWO)
    }

    private fun notifyLeftButton() {
        delegate?.onTitleBarAction(TitleBarPart.LEFT_BUTTON)
    }

    private fun notifyLeftText() {
        delegate?.onTitleBarAction(TitleBarPart.LEFT_TEXT)
    }

    private fun notifyRightText() {
        delegate?.onTitleBarAction(TitleBarPart.RIGHT_TEXT)
    }

    fun getTitle(): String? {
        return title
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, this.left, this.top, this.right, this.bottom)
    }

    /**
     * Passing null stops click forwarding.
     */
    fun setDelegate(listener: TitleBarListener?) {
        delegate = listener
    }

    /**
     * Has no effect until button 1 has been created.
     */
    fun setRightImage1Visibility(b: Boolean) {
        rightButton1?.visibility = if (b) VISIBLE else GONE
    }

    // 用于设置字体颜色
    fun setTextTitleColor(color: Int) {
        // Only the title changes colour; the side labels keep the accent colour.
        titleView.setTextColor(color)
    }
}
