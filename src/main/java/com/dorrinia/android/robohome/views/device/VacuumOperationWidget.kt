/*
 * Shows the vacuum's control bar, made of a back-home control, a more-functions control and a
 * central sweep button, and passes taps on them to an OperationDelegate that is held weakly.
 * Construction inflates VacuumOperationBinding into this frame, caches its child views and wires
 * them up: the two text labels get click lambdas, and the three custom buttons report back to this
 * widget. The owner pushes device status through setButtonByDeviceState, which records the state
 * and repaints icons and labels from a per-state table. setVisibility and refreshButtonState
 * replay that stored state. Taps never repaint anything; they only call the delegate, so the
 * visuals change only when a state is pushed in or replayed.
 */
package com.dorrinia.android.robohome.views.device

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView

import app.binding.VacuumOperationBinding
import app.model.DeviceState
import app.robohome.devicepresenter.OperationDelegate
import io.reactivex.disposables.CompositeDisposable as DisposableBag

import com.tesla.android.vacuum.goog.R

import java.lang.ref.WeakReference

/**
 * Primary constructor taking all four view arguments; the two secondary constructors fill the
 * missing defStyleAttr and defStyleRes with 0. The class implements both button callback
 * interfaces, so all three custom buttons report back to this one object.
 */
class VacuumOperationWidget(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes),
        VacuumOperationImageButton.OperationListener, VacuumOperationCleanButton.CleanButtonListener {

    /**
     * Receives every user request. It is held weakly so this view does not keep it reachable. If
     * the field is null or the referent has been collected, every tap is silently dropped.
     */
    var delegate: WeakReference<OperationDelegate>? = null

    /**
     * Other classes can read it, but it is assigned only once, in init. setButtonByDeviceState
     * rewrites its text on each state change.
     */
    lateinit var textMoreFunc: TextView
        private set

    /**
     * Readable from outside and assigned only in init. Its icon is set both by
     * setButtonByDeviceState and by setMoreFuncImageResource, and whichever runs last wins.
     */
    lateinit var imageMoreFunc: VacuumOperationImageButton
        private set

    private lateinit var textBackHome: TextView

    private lateinit var imageBackHome: VacuumOperationImageButton

    private lateinit var buttonSweep: VacuumOperationCleanButton

    /**
     * Last state passed to setButtonByDeviceState, starting at ONLINE. It is kept so setVisibility
     * and refreshButtonState can repaint without the caller supplying it again. It is declared
     * above init, so it already holds its value when init runs.
     */
    private var deviceState = DeviceState.ONLINE

    /**
     * Holds Rx subscriptions that releaseSweepLock disposes. CompositeDisposable.clear, unlike
     * dispose, leaves the bag usable for later additions.
     */
    private val sweepLockHelper = DisposableBag()

    init {
        val inflater = LayoutInflater.from(context)
        // attachToParent is true, so the inflated views become children of this FrameLayout. The
        // lateinit fields below must be assigned here before any other method touches them;
        // otherwise reading them throws UninitializedPropertyAccessException.
        val viewBinding = VacuumOperationBinding.inflate(inflater, this, true)
        textBackHome = viewBinding.backHomeText
        textMoreFunc = viewBinding.moreFuncText
        imageBackHome = viewBinding.backHomeImageButton
        imageMoreFunc = viewBinding.moreFuncImageButton
        buttonSweep = viewBinding.sweepButton

        // The two labels are extra tap targets that reach the same private helpers as the matching
        // image buttons. Tapping the text or the icon therefore produces the identical delegate
        // call.
        textBackHome.setOnClickListener { requestBackHome() }
        textMoreFunc.setOnClickListener { requestMoreFunc() }
        // The buttons receive only a weak reference to this widget, and they call back into
        // onOperation or onCleanRequested.
        imageBackHome.setListener(WeakReference(this))
        imageMoreFunc.setListener(WeakReference(this))
        buttonSweep.setListener(WeakReference(this))
    }

    /**
     * Entry point for inflation from XML. Both secondary constructors end in the primary
     * constructor, so the init block runs whichever one is used.
     */
    constructor(context: Context, attrs: AttributeSet) : this(
            context, attrs, 0
    )

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : this(
            context, attrs, defStyleAttr, 0
    )

    /**
     * Shared callback for both image buttons. View does not override equals, so == compares
     * identity here and tells which cached child fired. Any other VacuumOperationImageButton
     * reporting to this method is ignored.
     */
    override fun onOperation(view: VacuumOperationImageButton) {
        if (view == imageBackHome) {
            requestBackHome()
        } else if (view == imageMoreFunc) {
            requestMoreFunc()
        }
    }

    /**
     * Forwards the tap only when the reporting button is this widget's own sweep button. The
     * button's current label (clean, pause or resume) is not consulted, so deciding what the tap
     * means is left to the delegate.
     */
    override fun onCleanRequested(button: VacuumOperationCleanButton) {
        if (button == buttonSweep) {
            delegate?.get()?.onCleanRequested()
        }
    }

    /**
     * Stores the state first, then sets five visuals from the table below: the more-func icon, the
     * back-home icon, the more-func label, the sweep label and the back-home label. Running modes
     * show pause, their _PAUSED twins show resume, and idle-like states show clean. For example,
     * REGION_SWEEP_PAUSED gives the area icon, the region-cleaning-paused label and resume. Any
     * state not listed falls to the empty else branch, so all views stay unchanged while
     * deviceState still records it. Because this method edits views, it belongs on the UI thread.
     */
    fun setButtonByDeviceState(state: DeviceState) {
        deviceState = state
        when (state) {
            // The spot, region, drawing and manual-move branches replace the generic more-func
            // icon with a mode-specific one, so the bar shows which special mode is active. The
            // paused region and drawing branches also use a "paused" label in place of the mode
            // name.
            DeviceState.SWEEP_SPOT -> {
                imageMoreFunc.setImageResource(R.mipmap.activity_device_more_spot_selected)
                imageBackHome.setImageResource(R.mipmap.activity_device_charge_normal)
                textMoreFunc.text = resources.getString(R.string.activity_device_button_spot_clean)
                buttonSweep.setText(resources.getString(R.string.activity_device_control_button_pause))
                textBackHome.text = resources.getString(R.string.device_status_recharge)
            }
            DeviceState.SWEEP_SPOT_PAUSED -> {
                imageMoreFunc.setImageResource(R.mipmap.activity_device_more_spot_selected)
                imageBackHome.setImageResource(R.mipmap.activity_device_charge_normal)
                textMoreFunc.text = resources.getString(R.string.activity_device_button_spot_clean)
                buttonSweep.setText(resources.getString(R.string.activity_device_control_button_resume))
                textBackHome.text = resources.getString(R.string.device_status_recharge)
            }
            DeviceState.REGION_SWEEP -> {
                imageMoreFunc.setImageResource(R.mipmap.activity_device_more_area_selected)
                imageBackHome.setImageResource(R.mipmap.activity_device_charge_normal)
                textMoreFunc.text = resources.getString(R.string.activity_device_button_region_sweep)
                buttonSweep.setText(resources.getString(R.string.activity_device_control_button_pause))
                textBackHome.text = resources.getString(R.string.device_status_recharge)
            }
            DeviceState.DRAWING_SWEEP -> {
                imageMoreFunc.setImageResource(R.mipmap.activity_device_more_track_selected)
                imageBackHome.setImageResource(R.mipmap.activity_device_charge_normal)
                textMoreFunc.text = resources.getString(R.string.activity_device_control_button_drawing_sweep)
                buttonSweep.setText(resources.getString(R.string.activity_device_control_button_pause))
                textBackHome.text = resources.getString(R.string.device_status_recharge)
            }
            DeviceState.REGION_SWEEP_PAUSED -> {
                imageMoreFunc.setImageResource(R.mipmap.activity_device_more_area_selected)
                imageBackHome.setImageResource(R.mipmap.activity_device_charge_normal)
                textMoreFunc.text = resources.getString(R.string.device_status_region_cleaning_paused)
                buttonSweep.setText(resources.getString(R.string.activity_device_control_button_resume))
                textBackHome.text = resources.getString(R.string.device_status_recharge)
            }
            DeviceState.DRAWING_SWEEP_PAUSED -> {
                imageMoreFunc.setImageResource(R.mipmap.activity_device_more_track_selected)
                imageBackHome.setImageResource(R.mipmap.activity_device_charge_normal)
                textMoreFunc.text = resources.getString(R.string.device_status_drawing_cleaning_paused)
                buttonSweep.setText(resources.getString(R.string.activity_device_control_button_resume))
                textBackHome.text = resources.getString(R.string.device_status_recharge)
            }
            // This is the only state that uses the charge_pause icon. BACK_TO_CHARGE also shows
            // the back_home_paused label, but it keeps the normal icon and puts pause on the sweep
            // button.
            DeviceState.BACK_HOME -> {
                imageMoreFunc.setImageResource(R.mipmap.activity_device_more_func)
                imageBackHome.setImageResource(R.mipmap.activity_device_charge_pause)
                textMoreFunc.text = resources.getString(R.string.activity_device_control_button_more)
                buttonSweep.setText(resources.getString(R.string.activity_device_control_button_clean))
                textBackHome.text = resources.getString(R.string.device_status_back_home_paused)
            }
            DeviceState.BACK_HOME_PAUSED -> {
                imageMoreFunc.setImageResource(R.mipmap.activity_device_more_func)
                imageBackHome.setImageResource(R.mipmap.activity_device_charge_normal)
                textMoreFunc.text = resources.getString(R.string.activity_device_control_button_more)
                buttonSweep.setText(resources.getString(R.string.activity_device_control_button_clean))
                textBackHome.text = resources.getString(R.string.device_status_recharge)
            }
            DeviceState.BACK_TO_CHARGE -> {
                imageMoreFunc.setImageResource(R.mipmap.activity_device_more_func)
                imageBackHome.setImageResource(R.mipmap.activity_device_charge_normal)
                textMoreFunc.text = resources.getString(R.string.activity_device_control_button_more)
                buttonSweep.setText(resources.getString(R.string.activity_device_control_button_pause))
                textBackHome.text = resources.getString(R.string.device_status_back_home_paused)
            }
            DeviceState.SWEEPING -> {
                imageMoreFunc.setImageResource(R.mipmap.activity_device_more_func)
                imageBackHome.setImageResource(R.mipmap.activity_device_charge_normal)
                textMoreFunc.text = resources.getString(R.string.activity_device_control_button_more)
                buttonSweep.setText(resources.getString(R.string.activity_device_control_button_pause))
                textBackHome.text = resources.getString(R.string.device_status_recharge)
            }
            DeviceState.SWEEPING_PAUSED -> {
                imageMoreFunc.setImageResource(R.mipmap.activity_device_more_func)
                imageBackHome.setImageResource(R.mipmap.activity_device_charge_normal)
                textMoreFunc.text = resources.getString(R.string.activity_device_control_button_more)
                buttonSweep.setText(resources.getString(R.string.activity_device_control_button_resume))
                textBackHome.text = resources.getString(R.string.device_status_recharge)
            }
            // CHARGING, CHARGING_FOR_SWEEP and BATTERY_FULL are the only states that use the
            // charging icon. Of the three, only CHARGING_FOR_SWEEP puts pause on the sweep button.
            DeviceState.CHARGING -> {
                imageMoreFunc.setImageResource(R.mipmap.activity_device_more_func)
                imageBackHome.setImageResource(R.mipmap.activity_device_charge_charging)
                textMoreFunc.text = resources.getString(R.string.activity_device_control_button_more)
                buttonSweep.setText(resources.getString(R.string.activity_device_control_button_clean))
                textBackHome.text = resources.getString(R.string.device_status_recharge)
            }
            DeviceState.CHARGING_FOR_SWEEP -> {
                imageMoreFunc.setImageResource(R.mipmap.activity_device_more_func)
                imageBackHome.setImageResource(R.mipmap.activity_device_charge_charging)
                textMoreFunc.text = resources.getString(R.string.activity_device_control_button_more)
                buttonSweep.setText(resources.getString(R.string.activity_device_control_button_pause))
                textBackHome.text = resources.getString(R.string.device_status_recharge)
            }
            DeviceState.IDLE -> {
                imageMoreFunc.setImageResource(R.mipmap.activity_device_more_func)
                imageBackHome.setImageResource(R.mipmap.activity_device_charge_normal)
                textMoreFunc.text = resources.getString(R.string.activity_device_control_button_more)
                buttonSweep.setText(resources.getString(R.string.activity_device_control_button_clean))
                textBackHome.text = resources.getString(R.string.device_status_recharge)
            }
            // MANUAL_MOVE reuses the spot-selected icon with a move-to label, while the sweep
            // button offers clean.
            DeviceState.MANUAL_MOVE -> {
                imageMoreFunc.setImageResource(R.mipmap.activity_device_more_spot_selected)
                imageBackHome.setImageResource(R.mipmap.activity_device_charge_normal)
                textMoreFunc.text = resources.getString(R.string.activity_device_text_func_move_to)
                buttonSweep.setText(resources.getString(R.string.activity_device_control_button_clean))
                textBackHome.text = resources.getString(R.string.device_status_recharge)
            }
            DeviceState.BATTERY_FULL -> {
                imageMoreFunc.setImageResource(R.mipmap.activity_device_more_func)
                imageBackHome.setImageResource(R.mipmap.activity_device_charge_charging)
                textMoreFunc.text = resources.getString(R.string.activity_device_control_button_more)
                buttonSweep.setText(resources.getString(R.string.activity_device_control_button_clean))
                textBackHome.text = resources.getString(R.string.device_status_recharge)
            }
            DeviceState.FIRMWARE_UPDATING -> {
                imageMoreFunc.setImageResource(R.mipmap.activity_device_more_func)
                imageBackHome.setImageResource(R.mipmap.activity_device_charge_normal)
                textMoreFunc.text = resources.getString(R.string.activity_device_control_button_more)
                buttonSweep.setText(resources.getString(R.string.activity_device_control_button_clean))
                textBackHome.text = resources.getString(R.string.device_status_recharge)
            }
            DeviceState.SPEECH_UPDATING -> {
                imageMoreFunc.setImageResource(R.mipmap.activity_device_more_func)
                imageBackHome.setImageResource(R.mipmap.activity_device_charge_normal)
                textMoreFunc.text = resources.getString(R.string.activity_device_control_button_more)
                buttonSweep.setText(resources.getString(R.string.activity_device_control_button_clean))
                textBackHome.text = resources.getString(R.string.device_status_recharge)
            }
            // ONLINE is also the initial value of deviceState. If setVisibility or
            // refreshButtonState runs before any state is pushed, these are the visuals it
            // produces.
            DeviceState.ONLINE -> {
                imageMoreFunc.setImageResource(R.mipmap.activity_device_more_func)
                imageBackHome.setImageResource(R.mipmap.activity_device_charge_normal)
                textMoreFunc.text = resources.getString(R.string.activity_device_control_button_more)
                buttonSweep.setText(resources.getString(R.string.activity_device_control_button_clean))
                textBackHome.text = resources.getString(R.string.device_status_recharge)
            }
            DeviceState.RECOVER_LOCALIZATION -> {
                imageMoreFunc.setImageResource(R.mipmap.activity_device_more_func)
                imageBackHome.setImageResource(R.mipmap.activity_device_charge_normal)
                textMoreFunc.text = resources.getString(R.string.activity_device_control_button_more)
                buttonSweep.setText(resources.getString(R.string.activity_device_control_button_clean))
                textBackHome.text = resources.getString(R.string.device_status_recharge)
            }
            DeviceState.UNKNOWN -> {
                imageMoreFunc.setImageResource(R.mipmap.activity_device_more_func)
                imageBackHome.setImageResource(R.mipmap.activity_device_charge_normal)
                textMoreFunc.text = resources.getString(R.string.activity_device_control_button_more)
                buttonSweep.setText(resources.getString(R.string.activity_device_control_button_clean))
                textBackHome.text = resources.getString(R.string.device_status_recharge)
            }
            DeviceState.CONNECTING -> {
                imageMoreFunc.setImageResource(R.mipmap.activity_device_more_func)
                imageBackHome.setImageResource(R.mipmap.activity_device_charge_normal)
                textMoreFunc.text = resources.getString(R.string.activity_device_control_button_more)
                buttonSweep.setText(resources.getString(R.string.activity_device_control_button_clean))
                textBackHome.text = resources.getString(R.string.device_status_recharge)
            }

            // The auto-exploring and edge-sweeping branches change only the more-func icon; the
            // label stays the generic "more" text.
            DeviceState.AUTO_EXPLORING -> {
                imageMoreFunc.setImageResource(R.mipmap.activity_device_more_auto_exploring)
                imageBackHome.setImageResource(R.mipmap.activity_device_charge_normal)
                textMoreFunc.text = resources.getString(R.string.activity_device_control_button_more)
                buttonSweep.setText(resources.getString(R.string.activity_device_control_button_pause))
                textBackHome.text = resources.getString(R.string.device_status_recharge)
            }
            DeviceState.AUTO_EXPLORING_PAUSED -> {
                imageMoreFunc.setImageResource(R.mipmap.activity_device_more_auto_exploring)
                imageBackHome.setImageResource(R.mipmap.activity_device_charge_normal)
                textMoreFunc.text = resources.getString(R.string.activity_device_control_button_more)
                buttonSweep.setText(resources.getString(R.string.activity_device_control_button_resume))
                textBackHome.text = resources.getString(R.string.device_status_recharge)
            }

            DeviceState.EDGE_SWEEPING -> {
                imageMoreFunc.setImageResource(R.mipmap.activity_device_more_edge_sweeping)
                imageBackHome.setImageResource(R.mipmap.activity_device_charge_normal)
                textMoreFunc.text = resources.getString(R.string.activity_device_control_button_more)
                buttonSweep.setText(resources.getString(R.string.activity_device_control_button_pause))
                textBackHome.text = resources.getString(R.string.device_status_recharge)
            }

            DeviceState.EDGE_SWEEPING_PAUSED -> {
                imageMoreFunc.setImageResource(R.mipmap.activity_device_more_edge_sweeping)
                imageBackHome.setImageResource(R.mipmap.activity_device_charge_normal)
                textMoreFunc.text = resources.getString(R.string.activity_device_control_button_more)
                buttonSweep.setText(resources.getString(R.string.activity_device_control_button_resume))
                textBackHome.text = resources.getString(R.string.device_status_recharge)
            }

            DeviceState.OFFLINE -> {
                imageMoreFunc.setImageResource(R.mipmap.activity_device_more_func)
                imageBackHome.setImageResource(R.mipmap.activity_device_charge_normal)
                textMoreFunc.text = resources.getString(R.string.activity_device_control_button_more)
                buttonSweep.setText(resources.getString(R.string.activity_device_control_button_clean))
                textBackHome.text = resources.getString(R.string.device_status_recharge)
            }
            DeviceState.SMART_SWEEP -> {
                imageMoreFunc.setImageResource(R.mipmap.activity_device_more_func)
                imageBackHome.setImageResource(R.mipmap.activity_device_charge_normal)
                textMoreFunc.text = resources.getString(R.string.activity_device_control_button_more)
                buttonSweep.setText(resources.getString(R.string.activity_device_control_button_pause))
                textBackHome.text = resources.getString(R.string.device_status_recharge)
            }
            DeviceState.SMART_SWEEP_PAUSE ->{
                imageMoreFunc.setImageResource(R.mipmap.activity_device_more_func)
                imageBackHome.setImageResource(R.mipmap.activity_device_charge_normal)
                textMoreFunc.text = resources.getString(R.string.activity_device_control_button_more)
                buttonSweep.setText(resources.getString(R.string.activity_device_control_button_resume))
                textBackHome.text = resources.getString(R.string.device_status_recharge)
            }
            else -> { }
        }
    }

    // Re-applies the last known device state whenever the widget is shown or hidden.
    override fun setVisibility(visibility: Int) {
        // super runs first, so the view's own visibility is updated before the repaint. The
        // repaint happens for VISIBLE, INVISIBLE and GONE alike.
        super.setVisibility(visibility)
        setButtonByDeviceState(deviceState)
    }

    /**
     * Disposes every subscription currently held in sweepLockHelper. Calling it on an empty bag
     * does nothing, and the bag accepts new subscriptions afterwards.
     */
    fun releaseSweepLock() {
        sweepLockHelper.clear()
    }

    /**
     * Reached from both the back-home label and its image button.
     */
    private fun requestBackHome() {
        delegate?.get()?.onBackHomeRequested()
    }

    /**
     * Reached from both the more-func label and its image button. It only asks the delegate to
     * toggle, so this widget keeps no open or closed flag of its own.
     */
    private fun requestMoreFunc() {
        delegate?.get()?.toggleMoreFunction()
    }

    /**
     * Repaints from the stored state and overwrites any icon set through setMoreFuncImageResource,
     * unless the stored state falls to the else branch.
     */
    fun refreshButtonState() {
        setButtonByDeviceState(deviceState)
    }

    /**
     * Overrides only the more-func icon. The override lasts until the next setButtonByDeviceState,
     * including the calls made by setVisibility and refreshButtonState.
     */
    fun setMoreFuncImageResource(resId: Int) {
        imageMoreFunc.setImageResource(resId)
    }
}
