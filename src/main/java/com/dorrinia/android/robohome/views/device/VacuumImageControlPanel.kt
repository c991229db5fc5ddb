/*
 * Shows a row of map-editing buttons and forwards their taps to a delegate. Which buttons appear,
 * and where, depends on the current control mode. applyControlMode first hides all nine buttons,
 * then shows only those the mode needs and spaces them by changing horizontal bias in a
 * ConstraintSet copied from the root layout. Every click goes through onClick, which dispatches on
 * the view id to the matching ImageControlDelegate callback. The fan and mop buttons show either a
 * fixed icon or a bitmap stored earlier through setSweepFanMode or setMopMode, so those setters
 * must run before an INHERIT mode is applied.
 */
package com.dorrinia.android.robohome.views.device

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import app.binding.ImageControlPanelBinding
import app.robohome.devicepresenter.ControlMode
import app.robohome.devicepresenter.ImageControlDelegate
import app.robohome.devicepresenter.ManualControlMode
import com.dorrinia.android.robohome.views.controls.map_view.MapViewMode
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference
import app.model.FanMode
import app.model.MopMode

class VacuumImageControlPanel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int,
    defStyleRes: Int
) : FrameLayout(
    context,
    attrs,
    defStyle,
    defStyleRes
), View.OnClickListener {
    /**
     * applyControlMode hides this button and none of its branches shows it again. A tap on it is
     * still routed by onClick to onUploadPictureClicked.
     */
    private lateinit var uploadPictureButton: ImageView

    /**
     * ConstraintSet reads bias values from this layout and writes them back to it, so a bias set
     * in one applyControlMode call stays until a later call overwrites it.
     */
    private lateinit var rootLayout: ConstraintLayout
    private lateinit var addButton: ImageView
    private lateinit var deleteButton: ImageView
    private lateinit var editButton: ImageView
    private lateinit var nameButton: ImageView
    private lateinit var recalcButton: ImageView

    private lateinit var areaChooseButton: ImageView
    private lateinit var fanModeButton: ImageView
    private lateinit var mopModeButton: ImageView

    /**
     * Image used when the area fan mode is INHERIT. It stays null until setSweepFanMode is called.
     */
    private var sweepFanModeBitmap: Bitmap? = null
    private var mopModeBitmap: Bitmap? = null

    /**
     * Last mode passed to applyControlMode, returned by getControlMode.
     */
    private var controlMode: ControlMode = ControlMode.VIRTUAL_WALL

    /**
     * Held weakly so the panel does not keep the delegate alive. When this is null or its referent
     * has been collected, clicks do nothing.
     */
    var delegate: WeakReference<ImageControlDelegate>? = null

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0, 0)

    init {
        val inflater = LayoutInflater.from(context)
        // With attachToRoot set to true the inflated layout is added to this FrameLayout, and
        // binding.root is the inner ConstraintLayout.
        val binding = ImageControlPanelBinding.inflate(inflater, this, true)
        rootLayout = binding.root
        addButton = binding.imageAdd
        deleteButton = binding.imageDelete
        editButton = binding.imageEdit
        nameButton = binding.imageName
        recalcButton = binding.imageSmartPartitionRecalc
        uploadPictureButton = binding.imageUploadPicture
        areaChooseButton = binding.imageSmartPartitionAreaChoose
        fanModeButton = binding.imageSmartPartitionAreaFanMode
        mopModeButton = binding.imageSmartPartitionAreaMopMode

        // All nine buttons share this view as their listener, and onClick tells them apart by view
        // id.
        addButton.setOnClickListener(this)
        deleteButton.setOnClickListener(this)
        editButton.setOnClickListener(this)
        nameButton.setOnClickListener(this)
        recalcButton.setOnClickListener(this)
        uploadPictureButton.setOnClickListener(this)
        areaChooseButton.setOnClickListener(this)
        fanModeButton.setOnClickListener(this)
        mopModeButton.setOnClickListener(this)
    }

    fun applyControlMode(
        mode: ControlMode,
        mapViewMode: MapViewMode? = null,
        manualControlMode: ManualControlMode? = null
    ) {
        // Stored before any branch runs, so getControlMode reports this mode even when the
        // REGION_NON_CHOSEN branch returns early with nothing shown.
        this.controlMode = mode
        // Every call starts from all buttons hidden, so nothing from the previous mode stays
        // visible. Any mode that no branch handles leaves them all hidden.
        addButton.visibility = View.GONE
        deleteButton.visibility = View.GONE
        editButton.visibility = View.GONE
        nameButton.visibility = View.GONE
        uploadPictureButton.visibility = View.GONE
        recalcButton.visibility = View.GONE
        areaChooseButton.visibility = View.GONE
        fanModeButton.visibility = View.GONE
        mopModeButton.visibility = View.GONE

        // clone copies the current constraints of rootLayout. setHorizontalBias then slides a view
        // between its horizontal constraints, with 0.5 centring it, and nothing changes on screen
        // until applyTo runs.
        val c = ConstraintSet()
        c.clone(rootLayout)
        when (mode) {
            ControlMode.VIRTUAL_WALL -> {
                c.setHorizontalBias(R.id.image_add, 0.5f)
                c.applyTo(rootLayout)
                addButton.visibility = View.VISIBLE
            }
            ControlMode.REGION_NON_CHOSEN -> {
                // With a manualControlMode other than SWEEP_AREA or FORBIDDEN_AREA, including
                // null, the method returns with every button hidden and the layout untouched.
                // Under SWEEP_AREA, a mapViewMode other than SHOW or SWEEP, including the null
                // default, also leaves all buttons hidden.
                if (manualControlMode == ManualControlMode.SWEEP_AREA) {
                    when (mapViewMode) {
                        MapViewMode.SHOW -> {
                            c.setHorizontalBias(R.id.image_edit, 0.5f)
                            c.applyTo(rootLayout)
                            editButton.visibility = View.VISIBLE
                        }
                        MapViewMode.SWEEP -> {
                            c.setHorizontalBias(R.id.image_add, 0.5f)
                            c.applyTo(rootLayout)
                            addButton.visibility = View.VISIBLE
                        }
                        else -> {}
                    }
                } else if (manualControlMode == ManualControlMode.FORBIDDEN_AREA) {
                    c.setHorizontalBias(R.id.image_add, 0.5f)
                    c.applyTo(rootLayout)
                    addButton.visibility = View.VISIBLE
                } else {
                    return
                }
            }
            ControlMode.REGION_CHOSEN -> {
                // A null mapViewMode falls to the else branch, which spreads three buttons across
                // the row: delete at 0.35, add at 0.5 and name at 0.65.
                if (mapViewMode == MapViewMode.SHOW) {
                    c.setHorizontalBias(R.id.image_edit, 0.5f)
                    c.applyTo(rootLayout)
                    editButton.visibility = View.VISIBLE
                } else {
                    c.setHorizontalBias(R.id.image_add, 0.5f)
                    c.setHorizontalBias(R.id.image_delete, 0.35f)
                    c.setHorizontalBias(R.id.image_name, 0.65f)
                    c.applyTo(rootLayout)
                    addButton.visibility = View.VISIBLE
                    deleteButton.visibility = View.VISIBLE
                    nameButton.visibility = View.VISIBLE
                }
            }
            // Both smart partition modes show the same three buttons: edit at 0.3, area choose at
            // 0.5 and recalc at 0.7.
            ControlMode.SMART_PARTITION, ControlMode.SMART_PARTITION_RECLAC -> {
                c.setHorizontalBias(R.id.image_edit, 0.3f)
                c.setHorizontalBias(R.id.image_smart_partition_area_choose, 0.5f)
                c.setHorizontalBias(R.id.image_smart_partition_recalc, 0.7f)
                c.applyTo(rootLayout)
                editButton.visibility = View.VISIBLE
                areaChooseButton.visibility = View.VISIBLE
                recalcButton.visibility = View.VISIBLE
            }
            ControlMode.SMART_PARTITION_EDIT -> {
                c.setHorizontalBias(R.id.image_add, 0.5f)
                c.applyTo(rootLayout)
                addButton.visibility = View.VISIBLE
            }
            // Only the name button is repositioned. The fan and mop buttons keep the placement the
            // layout already gives them.
            ControlMode.SMART_PARTITION_AREA_LABEL -> {
                c.setHorizontalBias(R.id.image_name, 0.35f)
                c.applyTo(rootLayout)
                nameButton.visibility = View.VISIBLE
                fanModeButton.visibility = View.VISIBLE
                mopModeButton.visibility = View.VISIBLE
            }
            else -> {}
        }
    }

    /**
     * Each branch calls the callback through ?. on delegate?.get(), so a missing or collected
     * delegate turns the tap into a no-op. Ids not listed here are ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.image_add -> {
                delegate?.get().let {
                    it?.onAddClicked()
                }
            }
            R.id.image_delete -> {
                delegate?.get().let {
                    it?.onDeleteClicked()
                }
            }
            R.id.image_edit -> {
                delegate?.get().let {
                    it?.onEditClicked()
                }
            }
            R.id.image_name -> {
                delegate?.get().let {
                    it?.onNameClicked()
                }
            }
            R.id.image_upload_picture -> {
                delegate?.get().let {
                    it?.onUploadPictureClicked()
                }
            }
            R.id.image_smart_partition_area_choose -> {
                delegate?.get().let {
                    it?.onAreaChooseClicked()
                }
            }
            R.id.image_smart_partition_area_fan_mode -> {
                delegate?.get().let {
                    it?.onFanModeClicked()
                }
            }
            R.id.image_smart_partition_area_mop_mode -> {
                delegate?.get().let {
                    it?.onMopModeClicked()
                }
            }
            R.id.image_smart_partition_recalc -> {
                delegate?.get().let {
                    it?.onRecalcClicked()
                }
            }
        }
    }


    /**
     * Maps the four fixed fan levels to icons. INHERIT shows the bitmap last passed to
     * setSweepFanMode, which is still null if that setter was never called.
     */
    fun setSmartAreaFanMode(fan: FanMode) {
        when(fan) {
            FanMode.SILENCE-> fanModeButton.setImageResource(R.mipmap.activity_device_fan_mode_1)
            FanMode.NORMAL-> fanModeButton.setImageResource(R.mipmap.activity_device_fan_mode_2)
            FanMode.HIGH-> fanModeButton.setImageResource(R.mipmap.activity_device_fan_mode_3)
            FanMode.FULL-> fanModeButton.setImageResource(R.mipmap.activity_device_fan_mode_4)
            FanMode.INHERIT-> {
                fanModeButton.setImageBitmap(sweepFanModeBitmap)
            }
        }
    }


    /**
     * MopMode.INHERIT works like the fan case and draws the bitmap last passed to setMopMode.
     */
    fun setSmartAreaMopMode(mode: MopMode) {
        when(mode) {
            MopMode.NONE -> mopModeButton.setImageResource(R.mipmap.activity_device_mop_mode_none)
            MopMode.SLOW -> mopModeButton.setImageResource(R.mipmap.activity_device_mop_mode_slow)
            MopMode.NORMAL -> mopModeButton.setImageResource(R.mipmap.activity_device_mop_mode_normal)
            MopMode.FAST -> mopModeButton.setImageResource(R.mipmap.activity_device_mop_mode_fast)
            MopMode.MAX -> mopModeButton.setImageResource(R.mipmap.activity_device_mop_mode_max)
            MopMode.INHERIT -> mopModeButton.setImageBitmap(mopModeBitmap)
        }
    }

    fun getControlMode(): ControlMode {
        return this.controlMode
    }

    /**
     * Only stores the bitmap. The mop button changes the next time
     * setSmartAreaMopMode(MopMode.INHERIT) is called.
     */
    fun setMopMode(mode: Bitmap) {
        this.mopModeBitmap = mode
    }

    /**
     * Only stores the bitmap. The fan button picks it up on the next
     * setSmartAreaFanMode(FanMode.INHERIT).
     */
    fun setSweepFanMode(mode: Bitmap) {
        this.sweepFanModeBitmap = mode
    }
}
