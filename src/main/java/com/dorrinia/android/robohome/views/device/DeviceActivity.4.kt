package com.dorrinia.android.robohome.views.device

import android.content.Intent
import android.graphics.RectF
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import activity.BaseActivity
import app.alexa.AppConfigUtil
import app.config.AppConfig
import app.feedback.AppUtils
import app.model.DeviceState
import app.robohome.devicepresenter.ControlMode
import app.robohome.devicepresenter.DeviceStateListener
import app.robohome.devicepresenter.FanModeListener
import app.robohome.devicepresenter.FeatureStateListener
import app.robohome.devicepresenter.ImageControlDelegate
import app.robohome.devicepresenter.MapEditPresenter
import app.robohome.devicepresenter.ManualControlController
import app.robohome.devicepresenter.ManualControlDelegate
import app.robohome.devicepresenter.ManualControlMode
import app.robohome.devicepresenter.ModeSelectListener
import app.robohome.devicepresenter.MopModeListener
import app.robohome.devicepresenter.MoreFuncDelegate
import app.robohome.devicepresenter.MoreFunctionListener
import app.robohome.devicepresenter.OperationConfirmListener
import app.robohome.devicepresenter.OperationDelegate
import app.robohome.devicepresenter.VacuumOperationListener
import app.ui.TitleBarListener
import com.dorrinia.android.robohome.views.controls.CenterToolbar
import com.dorrinia.android.robohome.views.controls.map_view.DrawingListener
import com.dorrinia.android.robohome.views.controls.map_view.MapGestureMode
import com.dorrinia.android.robohome.views.controls.map_view.MapView
import com.dorrinia.android.robohome.views.controls.map_view.MapViewListener
import com.dorrinia.android.robohome.views.controls.map_view.MapViewMode
import com.dorrinia.android.robohome.views.guide.GuideWidget
import com.tesla.android.vacuum.goog.R
import guide.GuideCallback
import java.lang.ref.WeakReference

/**
 * Device screen that acts as the callback target for its own widgets, the map view, the
 * manual-control controller and the guide, so each widget reports back through one of these
 * interfaces.
 */
class DeviceActivity: BaseActivity(),
        TitleBarListener, VacuumOperationListener, OperationDelegate, FanModeListener, FeatureStateListener,
        MoreFunctionListener, MapViewListener, MoreFuncDelegate, DeviceStateListener,
        ManualControlDelegate, ImageControlDelegate, DrawingListener, View.OnClickListener, MopModeListener, ManualControlController.ManualControlListener, OperationConfirmListener, ModeSelectListener, GuideCallback {
    private lateinit var toolbar: CenterToolbar
    private lateinit var widgetVacuumInfo: VacuumInformationWidget
    private lateinit var operationWidget: VacuumOperationWidget
    private lateinit var widgetDeviceState: DeviceStateWidget
    private lateinit var widgetVacuumFeatureState: VacuumFeatureStateWidget
    private lateinit var widgetFanMode: VacuumFanModeWidget
    private lateinit var widgetVacuumMopMode: VacuumMopModeWidget
    private lateinit var moreFunctionWidget: VacuumMoreFuncWidget
    private lateinit var widgetSweepDirection: VacuumSweepDirectionWidget
    private lateinit var widgetVacuumImageControlPanel : VacuumImageControlPanel
    private lateinit var mapView: MapView
    private lateinit var imageLoadMap: ImageView
    private lateinit var viewModel: MapEditPresenter
    private lateinit var guideWidget: GuideWidget
    /**
     * Current map-editing mode; other handlers read it to decide what an action means, and NONE
     * means no edit is in progress.
     */
    var editMode: ManualControlMode = ManualControlMode.NONE
    val disposables = io.reactivex.disposables.CompositeDisposable()
    /**
     * Cleared after the first showViewport call, so only that call may rescale the map.
     */
    private var animateOnShow: Boolean = true
    companion object {
    }
    /**
     * The standard-model branch only shows the guide and skips every state check below, then still
     * falls through to the edit-screen setup at the end.
     */
    override fun startForbiddenAreaEdit() {
        if (AppConfig.instance.isStandardModel && !AppConfigUtil.instance.forbiddenGuideShown) {
            guideWidget.setDelegate(WeakReference(this))
            guideWidget.showForbiddenGuide()
            guideWidget.visibility = View.VISIBLE
        } else {
            // Each rejected state returns before any widget changes, so the normal screen stays
            // intact.
            if (viewModel.deviceStateSubject.value == DeviceState.FIRMWARE_UPDATING) {
                AppUtils.showOkCancelDialog(this, R.string.activity_device_warning_firmware_updating_forbid_operating)
                return
            }
            if (viewModel.deviceStateSubject.value == DeviceState.SPEECH_UPDATING) {
                AppUtils.showOkCancelDialog(this, R.string.activity_device_warning_voice_updating_forbid_operating)
                return
            }
            if (viewModel.deviceStateSubject.value == DeviceState.OFFLINE) {
                AppUtils.showOkCancelDialog(this, R.string.warning_device_is_offline)
                return
            }
            // CONNECTING is treated like OFFLINE and shows the same offline message.
            if (viewModel.deviceStateSubject.value == DeviceState.CONNECTING) {
                AppUtils.showOkCancelDialog(this, R.string.warning_device_is_offline)
                return
            }
            if (viewModel.isDyeingFlag()) {
                AppUtils.showOkCancelDialog(
                    this,
                    R.string.activity_device_warning_edit_forbid_disabled
                )
                return
            }
            // Editing needs a loaded map with a non-empty size
            val mapSize = viewModel.robotPoseRef?.get()?.mapSize
            if (mapSize == null || mapSize.x == 0 || mapSize.y == 0) {
                AppUtils.showOkCancelDialog(
                    this,
                    R.string.activity_device_warning_eidt_forbid_no_map
                )
                return
            }
            // This dialog does not return, so the edit screen below is set up while it is still
            // open.
            if (viewModel.isWaterBoxTwoOrOne() && AppConfigUtil.instance.isMopForbiddenEnabled) {
                AlertDialog.Builder(this)
                    .setTitle(android.R.string.dialog_alert_title)
                    .setMessage(R.string.activity_device_text_mop_forbidden_definition)
                    .setIcon(R.mipmap.activity_device_region_mop_forbidden)
                    .setPositiveButton(
                        android.R.string.ok
                    ) { dialog, which ->
                        onMopForbiddenDialogOk(
                            dialog,
                            which
                        )
                    }
                    .setNegativeButton(R.string.activity_device_center_button_ignore) { dialog, which ->
                        onUpdateConfirmed(
                            dialog,
                            which
                        )
                    }
                    .show()
            }
        }
        toggleMoreFunction()
        updateOperationWidgetVisibility(true)
        widgetVacuumInfo.visibility = View.GONE
        widgetFanMode.visibility = View.GONE
        widgetSweepDirection.visibility = View.GONE
        widgetVacuumMopMode.visibility = View.GONE
        widgetDeviceState.visibility = View.GONE
        widgetVacuumFeatureState.visibility = View.GONE
        imageLoadMap.visibility = View.GONE
        toolbar.setTitle(R.string.activity_device_title_forbid_edit)
        // Must be set before applyControlMode, which receives it as manualMode.
        editMode = ManualControlMode.FORBIDDEN_AREA
        widgetVacuumImageControlPanel.visibility = View.VISIBLE
        widgetVacuumImageControlPanel.applyControlMode( ControlMode.REGION_NON_CHOSEN, manualMode = editMode)
        mapView.setMapGestureMode( MapGestureMode.REGION_FORBIDDEN)
        mapView.setRegionEditMode(MapViewMode.FORBIDDEN)
    }
    override fun performOperation() {
        // Random-try devices are rejected before any connection or state check.
        if (viewModel.containerRef?.get()?.device?.isRandomTry() == true) {
            AppUtils.showOkCancelDialog(this, R.string.activity_random_try_warning_no_operate_permission)
            return
        }
        val container = viewModel.containerRef?.get()
        // A missing connection is not reported when a migration is needed, nor when the container
        // is gone; both cases fall through to the state check.
        if (container != null && !container.isRobotConnected() && !container.isMigrationNeeded()) {
            AppUtils.showOkCancelDialog(this, R.string.warning_mqtt_connection_error)
            return
        }
        // With no known state yet, the call does nothing and shows no message.
        val deviceState = viewModel.deviceStateSubject.value ?: return
        when (deviceState) {
            DeviceState.OFFLINE, DeviceState.CONNECTING -> {
                AppUtils.showOkCancelDialog(this, R.string.activity_device_warning_device_offline_operation_not_execute)
            }
            DeviceState.SPEECH_UPDATING -> {
                AppUtils.showOkCancelDialog(this, R.string.activity_device_voice_warning_operate_denied)
            }
            DeviceState.FIRMWARE_UPDATING -> {
                AppUtils.showOkCancelDialog(this, R.string.activity_device_warning_firmware_updating_forbid_operating)
            }
            DeviceState.RECOVER_LOCALIZATION -> {
                AppUtils.showOkCancelDialog(this, R.string.activity_device_warning_back_to_charge_disabled)
            }
            // Returning home resumes a paused return, a paused return is resumed, and any other
            // state is stopped.
            DeviceState.BACK_HOME -> {
                viewModel.onResume()
            }
            DeviceState.BACK_HOME_PAUSED -> {
                viewModel.onPause()
            }
            else -> {
                viewModel.onStop()
            }
        }
    }

    override fun openImagePicker() {
        // The picker is only offered while drawing a path.
        if (editMode != ManualControlMode.DRAW_PATH) return
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        // Request code 2 identifies this picker's result when the activity receives it.
        startActivityForResult(intent, 2)
    }
    override fun showViewport(field: RectF) {
        // Only the first call may zoom the map so that a large region fits
        if (animateOnShow) {
            val density = resources.displayMetrics.density
            var halfWidth = mapView.width / density  + 0.5f
            var halfHeight = mapView.height / density  + 0.5f
            mapView.mapData?.get()?.let { pixels ->
                val shape = pixels.toPixelRect(field)
                val shapeWidth = shape.width().toFloat()
                val shapeHeight = shape.height().toFloat()
                // A zero width or height means the view is not laid out yet, so no scale is
                // computed. The threshold is half the view size in dp. Example: a 1080 x 1920 px
                // view at density 3 gives 360.5 dp, so the threshold is about 180; a 400 x 300 px
                // region then scales by min(1068 / 400, 1908 / 300) = 2.67.
                if ((( mapView.width!=0 && shapeWidth >( halfWidth /2 )) ||
                            (mapView.height!=0&& shapeHeight > ( halfHeight /2)))) {
                    // Subtracting 12 px leaves a margin so the region does not touch the view
                    // edges.
                    val newScale = Math.min(
                        (mapView.width - 12) / shapeWidth,
                        (mapView.height - 12) / shapeHeight
                    )
                    mapView.setScale(newScale, true)
                }
            }
            animateOnShow = false
        }
        // Drawing always runs on the UI thread, whichever thread called this.
        this.runOnUiThread { showSweepArea(this, field) }
    }
    override fun handleAreaAction() {
        if (editMode == ManualControlMode.FORBIDDEN_AREA || editMode == ManualControlMode.SWEEP_AREA) {
            showRenameRegionDialog()
        }else if (editMode == ManualControlMode.SMART_PARTITION) {
            val state = viewModel.deviceStateSubject.value
            // A null state is not in the allowed list, so editing is refused until the state is
            // known.
            val isAllowedState = state == DeviceState.IDLE || state == DeviceState.CHARGING || state == DeviceState.BATTERY_FULL
            if (!isAllowedState) {
                AppUtils.showOkCancelDialog(this, R.string.activity_device_warning_edit_smart_partition_not_allowed)
                return
            }
            // Returns silently if the panel was never set up.
            if (!::widgetVacuumImageControlPanel.isInitialized) return
            if (widgetVacuumImageControlPanel.controlMode == ControlMode.SMART_PARTITION_AREA_LABEL) {
                val view = layoutInflater.inflate(R.layout.dialog_change_name, null)
                val editText = view.findViewById<EditText>(R.id.input_name)
                editText.requestFocus()

                val currentName = mapView.getSelectedAreaName()
                if (currentName != null) {
                    editText.setText(currentName)
                    // Places the cursor after the existing name.
                    editText.setSelection(currentName.length)
                }

                val activity = this@DeviceActivity
                val dialog = AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.activity_device_warning_title_change_region_name)
                    .setView(view)
                    .setPositiveButton(android.R.string.ok) { dialog, which ->
                        validateRegionName(editText, activity, dialog, which)
                    }
                    .setNegativeButton(android.R.string.cancel) { dialog, which ->
                        onRenameDialogCancel(dialog, which)
                    }
                    .create()

                dialog.setOnShowListener {
                    onInputNameShowCancel(activity, editText, it)
                }
                dialog.setOnDismissListener {
                    onInputNameShowOk(activity, editText, it)
                }
                dialog.show()
            }
        }
    }
}
