/*
 * Shows a panel of fan-power or mop-level choices for a smart-partition area and reports the
 * tapped choice to an OperationConfirmListener that is held weakly. Init inflates the binding,
 * caches the two panels and nine option images, and registers this widget as the click listener on
 * every image. applyPartitionMode makes the widget visible and picks which panel shows. onClick
 * maps the tapped view's id to a FanMode or MopMode value and sends it to the listener.
 */
package com.dorrinia.android.robohome.views.device

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import app.binding.VacuumSmartPartitionAreaConfigWidgetBinding
import app.model.FanMode
import app.model.MopMode
import app.robohome.devicepresenter.OperationConfirmListener
import app.robohome.devicepresenter.PartitionMode

import com.tesla.android.vacuum.goog.R

import java.lang.ref.WeakReference

class VacuumSmartPartitionAreaConfigWidget(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes), View.OnClickListener {

    /**
     * Held weakly so the widget does not keep the listener reachable. If the field is null or the
     * referent has been collected, selections are silently dropped.
     */
    var delegate: WeakReference<OperationConfirmListener>? = null

    private val layoutFanMode: ConstraintLayout
    private val layoutMopMode: ConstraintLayout

    /**
     * All nine images share this widget as their OnClickListener, and onClick tells them apart
     * only by view id.
     */
    private val imageFanMode1: ImageView
    private val imageFanMode2: ImageView
    private val imageFanMode3: ImageView
    private val imageFanMode4: ImageView

    private val imageMopModeNone: ImageView
    private val imageMopModeSlow: ImageView
    private val imageMopModeNormal: ImageView
    private val imageMopModeFast: ImageView
    private val imageMopModeMax: ImageView

    constructor(context: Context, attrs: AttributeSet) : this(
            context, attrs, 0
    )

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : this(
            context, attrs, defStyleAttr, 0
    )

    /**
     * The vals declared above are assigned here. Kotlin allows this because init is part of the
     * primary constructor, which both secondary constructors reach.
     */
    init {
        val inflater = LayoutInflater.from(context)
        val viewBinding = VacuumSmartPartitionAreaConfigWidgetBinding.inflate(
                inflater, this, true
        )
        layoutFanMode = viewBinding.layoutFanMode
        layoutMopMode = viewBinding.layoutMopMode
        imageFanMode1 = viewBinding.imageFanMode1
        imageFanMode2 = viewBinding.imageFanMode2
        imageFanMode3 = viewBinding.imageFanMode3
        imageFanMode4 = viewBinding.imageFanMode4

        imageMopModeNone = viewBinding.imageMopModeNone
        imageMopModeSlow = viewBinding.imageMopModeSlow
        imageMopModeNormal = viewBinding.imageMopModeNormal
        imageMopModeFast = viewBinding.imageMopModeFast
        imageMopModeMax = viewBinding.imageMopModeMax

        imageFanMode1.setOnClickListener(this)
        imageFanMode2.setOnClickListener(this)
        imageFanMode3.setOnClickListener(this)
        imageFanMode4.setOnClickListener(this)

        imageMopModeNone.setOnClickListener(this)
        imageMopModeSlow.setOnClickListener(this)
        imageMopModeNormal.setOnClickListener(this)
        imageMopModeFast.setOnClickListener(this)
        imageMopModeMax.setOnClickListener(this)
    }

    /**
     * Always makes the whole widget visible. FAN_MODE and MOP_MODE each show one panel and hide
     * the other with GONE, so the hidden panel takes no space. Any other mode leaves both panels
     * as they were last set.
     */
    fun applyPartitionMode(mode: PartitionMode) {
        visibility = View.VISIBLE

        when (mode) {
            PartitionMode.FAN_MODE -> {
                layoutFanMode.visibility = View.VISIBLE
                layoutMopMode.visibility = View.GONE
            }

            PartitionMode.MOP_MODE -> {
                layoutFanMode.visibility = View.GONE
                layoutMopMode.visibility = View.VISIBLE
            }

            else -> { }
        }
    }

    /**
     * A null view returns at once, and an id matching no branch does nothing. Fan images 1 to 4
     * map in order to SILENCE, NORMAL, HIGH and FULL. The mop images map to the MopMode value of
     * the same name.
     */
    override fun onClick(view: View?) {
        view ?: return

        when (view.id) {
            R.id.image_fan_mode_1 -> {
                delegate?.get()?.onSmartAreaFanModeSelected(FanMode.SILENCE)
            }

            R.id.image_fan_mode_2 -> {
                delegate?.get()?.onSmartAreaFanModeSelected(FanMode.NORMAL)
            }

            R.id.image_fan_mode_3 -> {
                delegate?.get()?.onSmartAreaFanModeSelected(FanMode.HIGH)
            }

            R.id.image_fan_mode_4 -> {
                delegate?.get()?.onSmartAreaFanModeSelected(FanMode.FULL)
            }

            R.id.image_mop_mode_none -> {
                delegate?.get()?.onSmartAreaMopModeSelected(MopMode.NONE)
            }

            R.id.image_mop_mode_slow -> {
                delegate?.get()?.onSmartAreaMopModeSelected(MopMode.SLOW)
            }

            R.id.image_mop_mode_normal -> {
                delegate?.get()?.onSmartAreaMopModeSelected(MopMode.NORMAL)
            }

            R.id.image_mop_mode_fast -> {
                delegate?.get()?.onSmartAreaMopModeSelected(MopMode.FAST)
            }

            R.id.image_mop_mode_max -> {
                delegate?.get()?.onSmartAreaMopModeSelected(MopMode.MAX)
            }
        }
    }
}
