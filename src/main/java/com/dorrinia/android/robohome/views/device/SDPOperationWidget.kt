/*
 * Hosts back-home and spot-move buttons with clickable labels plus a steering wheel, and passes
 * each user action to the ModeSelectListener held in delegate. Button taps arrive through
 * onOperation, label clicks call backHome or spotMove directly, and wheel motion comes through
 * onSteeringChanged. If delegate is null or its listener has been collected, every path does
 * nothing.
 */
package com.dorrinia.android.robohome.views.device

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import app.binding.SdpOperationBinding
import app.robohome.devicepresenter.ModeSelectListener
import java.lang.ref.WeakReference

class SDPOperationWidget(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : FrameLayout(context, attrs, defStyleAttr, defStyleRes), VacuumOperationImageButton.OperationListener, SDPSteeringWheelView.SteeringWheelListener {
	/**
	 * Held weakly, so the widget does not keep the listener alive; until it is set, all actions
	 * are dropped.
	 */
	var delegate: WeakReference<ModeSelectListener>? = null
	private var backHomeButton: VacuumOperationImageButton
	private var backHomeLabel: TextView
	private var spotMoveButton: VacuumOperationImageButton
	private var spotMoveLabel: TextView
	private var manualControlWheel: SDPSteeringWheelView

	constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0, 0)

	init {
		// attachToParent is true, so the inflated views become children of this FrameLayout before
		// the fields below are read.
		var binding = SdpOperationBinding.inflate(LayoutInflater.from(context), this, true)
		this.backHomeButton = binding.imageSdpBackHome
		this.backHomeLabel = binding.textSdpBackHome
		this.spotMoveButton = binding.imageSdpSpotMove
		this.spotMoveLabel = binding.textSdpSpotMove
		this.manualControlWheel = binding.buttonSdpManualControl
		// The wheel animates over 200 ms with an overshoot and reports its steering changes to
		// this widget.
		this.manualControlWheel.setDuration(200L).setListener(this).setInterpolator(OvershootInterpolator())
		this.backHomeLabel.setOnClickListener { backHome() }
		this.spotMoveLabel.setOnClickListener { spotMove() }
		// The buttons also get only a weak reference back to this widget.
		this.backHomeButton.setListener(WeakReference<VacuumOperationImageButton.OperationListener>(this))
		this.spotMoveButton.setListener(WeakReference<VacuumOperationImageButton.OperationListener>(this))
	}

	override fun onOperation(view: VacuumOperationImageButton) {
		// A callback from any view other than these two buttons is ignored.
		if (view == this.backHomeButton) {
			this.backHome()
		} else if (view == this.spotMoveButton) {
			this.spotMove()
		}
	}

	private fun backHome() {
		delegate?.get()?.onBackHomeRequested()
	}

	private fun spotMove() {
		delegate?.get()?.onSpotMoveRequested()
	}

	// Maps the wheel angle (degrees) to a direction code 0..3; exactly -90 and 90 pass false as the last flag
	override fun onSteeringChanged(view: SDPSteeringWheelView?, angle: Int, origAngle: Int, mAngle: Int, dx: Double, dy: Double) {
		// Boundary angles go to whichever branch tests first: 45 and -45 give 0, -135 gives 1, and
		// 135 gives 3 because the third test runs before the fourth. An angle outside -180..180
		// sends nothing.
		if ((angle >= -45 && angle <= 0) || (angle >= 0 && angle < 46)) {
			delegate?.get()?.onDirection(0, dx, dy, true)
		} else if ((angle <= -45) && angle >= -135) {
			if (angle == -90) {
				delegate?.get()?.onDirection(1, dx, dy, false)
			} else {
				delegate?.get()?.onDirection(1, dx, dy, true)
			}
		} else if (((angle <= -135) && angle >= -180) || (angle in 135..180)) {
			delegate?.get()?.onDirection(3, dx, dy, true)
		} else if (angle in 45..135) {
			if (angle == 90) {
				delegate?.get()?.onDirection(2, dx, dy, false)
			} else {
				delegate?.get()?.onDirection(2, dx, dy, true)
			}
		}
	}

	companion object
}
