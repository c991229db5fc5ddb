/*
 * Confirmation bar with cancel and OK buttons that forwards each click to a weakly held
 * DeviceStateListener. Callers set delegate and may relabel the buttons, and hiding the widget
 * resets the OK label to the system default.
 */
package com.dorrinia.android.robohome.views.device

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import app.binding.OperationConfirmWidgetBinding
import app.robohome.devicepresenter.DeviceStateListener
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference

class DeviceOperationConfirmWidget(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    defStyleRes: Int
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes), View.OnClickListener {

    private var cancelButton: Button
    private var okButton: Button
    /**
     * Held weakly so the widget does not keep the listener alive; if it is null or already
     * collected, clicks are silently dropped.
     */
    var delegate: WeakReference<DeviceStateListener>? = null

    val buttonOkText: String
        get() = okButton.text.toString()

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : this(
        context, attrs, defStyleAttr, 0
    )

    init {
        val binding = OperationConfirmWidgetBinding.inflate(LayoutInflater.from(context), this, true)

        cancelButton = binding.buttonCancel
        okButton = binding.buttonOk

        cancelButton.setOnClickListener(this)
        okButton.setOnClickListener(this)
    }

    /**
     * Dispatch is by view id, so only the two bound buttons trigger callbacks; a null view or any
     * other id does nothing.
     */
    override fun onClick(view: View?) {
        if (view != null && view.id == R.id.button_cancel) {
            delegate?.get()?.cancelOperation()
        } else if (view != null && view.id == R.id.button_ok) {
            delegate?.get()?.confirmOperation()
        }
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)

        // Restore the default OK label once the widget is hidden
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            okButton.text = resources.getString(android.R.string.ok)
        }
    }

    fun setButtonCancelText(resId: Int) {
        cancelButton.text = resources.getString(resId)
    }

    /**
     * A custom OK label stays until the widget is set GONE or INVISIBLE, whereas the cancel label
     * is never reset.
     */
    fun setButtonOkText(resId: Int) {
        okButton.text = resources.getString(resId)
    }
}
