package com.dorrinia.android.robohome.views.device

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.animation.TranslateAnimation
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import activity.BaseActivity
import app.alexa.AppConfigUtil
import app.alexa.BitmapDecoder
import app.config.AppConfig.FeatureFlags
import app.feedback.AppUtils
import app.robohome.devicepresenter.ControlMode
import app.robohome.devicepresenter.DeviceStateListener
import app.robohome.devicepresenter.FanModeListener
import app.robohome.devicepresenter.FeatureStateListener
import app.robohome.devicepresenter.ImageControlDelegate
import app.robohome.devicepresenter.ManualControlController
import app.robohome.devicepresenter.ManualControlDelegate
import app.robohome.devicepresenter.MapEditPresenter
import app.robohome.devicepresenter.ModeSelectListener
import app.robohome.devicepresenter.MopModeListener
import app.robohome.devicepresenter.MoreFuncDelegate
import app.robohome.devicepresenter.MoreFunctionListener
import app.robohome.devicepresenter.OperationConfirmListener
import app.robohome.devicepresenter.OperationDelegate
import app.robohome.devicepresenter.PartitionMode
import app.robohome.devicepresenter.VacuumOperationListener
import app.ui.TitleBarListener
import com.dorrinia.android.robohome.views.controls.map_view.DrawingListener
import com.dorrinia.android.robohome.views.controls.map_view.MapView
import com.dorrinia.android.robohome.views.controls.map_view.MapViewListener
import com.dorrinia.android.robohome.views.guide.GuideWidget
import com.tesla.android.vacuum.goog.R
import guide.GuideCallback
import java.lang.ref.WeakReference
import app.model.DeviceState
import app.model.MopMode

class DeviceActivity : BaseActivity(), TitleBarListener, VacuumOperationListener,
        OperationDelegate, FanModeListener, FeatureStateListener, MoreFunctionListener,
        MapViewListener, MoreFuncDelegate, DeviceStateListener, ManualControlDelegate,
        ImageControlDelegate, DrawingListener, MopModeListener,
        ManualControlController.ManualControlListener, View.OnClickListener,
        OperationConfirmListener, ModeSelectListener, GuideCallback {
    private lateinit var guideWidget: GuideWidget
    private lateinit var widgetVacuumOperation: VacuumOperationWidget
    private lateinit var widgetFanMode: VacuumFanModeWidget
    private lateinit var widgetSweepDirection: VacuumSweepDirectionWidget
    private lateinit var widgetOperationConfirm: DeviceOperationConfirmWidget
    private lateinit var widgetMoreFunction: VacuumMoreFuncWidget
    private lateinit var mapView: MapView
    private lateinit var widgetVacuumImageControlPanel: VacuumImageControlPanel
    private lateinit var widgetVacuumMopMode: VacuumMopModeWidget
    private lateinit var widgetVacuumSmartPartitionAreaConfig: VacuumSmartPartitionAreaConfigWidget

    private lateinit var viewModel: MapEditPresenter

    private var activePopup: ManualControlController? = null

    // Slides a view down by its own height (relative-to-self coordinates)
    private var hideAnimation = TranslateAnimation(1, 0.0f, 1, 0.0f, 1, 0.0f, 1, 1.0f)

    companion object

    override fun hideMopAndFanSettings() {
        widgetFanMode.setSettingVisibility(false)
        widgetVacuumMopMode.setSettingVisibility(false)
        // The panel only animates out when it is currently visible. INVISIBLE keeps its layout
        // space, unlike GONE.
        if (widgetMoreFunction.visibility == View.VISIBLE) {
            widgetMoreFunction.startAnimation(hideAnimation)
            widgetMoreFunction.visibility = View.INVISIBLE
        }
        // This puts the more-function button back to its closed icon to match the hidden panel.
        widgetVacuumOperation.setMoreFuncImageResource(R.mipmap.activity_device_more_func)
    }

    override fun checkFirmwareUpdate() {
        // Below target, the more-function panel is hidden and the buttons and sensors are
        // refreshed, with no dialog.
        if (viewModel.isFirmwareBelowTarget()) {
            widgetMoreFunction.visibility = View.INVISIBLE
            widgetVacuumOperation.refreshButtonState()
            viewModel.refreshSensors()
        } else {
            // A cleared weak reference or a null container is treated as not the default device,
            // so the user dialog is shown.
            val isOwner = viewModel.getContainerRef()?.get()?.isDefaultDevice() ?: false
            if (isOwner) {
                AlertDialog.Builder(this).setMessage(R.string.warning_firmware_update_owner)
                        .setNegativeButton(android.R.string.cancel, { di, i -> })
                        .setPositiveButton(android.R.string.ok,
                                { di, i -> openFirmwareUpdateConfirm(this, di, i) }
                        ).show()
            } else {
                AlertDialog.Builder(this).setMessage(R.string.warning_firmware_update_user)
                        .setPositiveButton(android.R.string.ok, { _, _ ->  })
                        .show()
            }
        }
    }

    override fun applyMapMode(mode: MopMode) {
        mapView.selectedAreaMopMode = mode
        widgetVacuumImageControlPanel.setSmartAreaMopMode(mode)

        // This is the reverse of showSmartPartitionConfig: it hides the partition config and
        // brings the confirm bar back.
        widgetVacuumSmartPartitionAreaConfig.visibility = View.GONE
        widgetOperationConfirm.visibility = View.VISIBLE
    }

    override fun hideSweepAndFanSettings() {
        widgetFanMode.setSettingVisibility(false)
        widgetSweepDirection.setSettingVisibility(false)
        if (widgetMoreFunction.visibility == View.VISIBLE) {
            widgetMoreFunction.startAnimation(hideAnimation)
            widgetMoreFunction.visibility = View.INVISIBLE
        }
        widgetVacuumOperation.setMoreFuncImageResource(R.mipmap.activity_device_more_func)
    }

    override fun showSmartPartitionConfig() {
        val state = viewModel.deviceStateSubject.state
        // Partition editing is allowed only while the device is IDLE, CHARGING or BATTERY_FULL. In
        // any other state an alert is shown and the visibility of both widgets stays unchanged.
        if (!(state == DeviceState.IDLE || state == DeviceState.CHARGING || state == DeviceState.BATTERY_FULL)) {
            AppUtils.showAlertDialog(this, R.string.activity_device_warning_edit_smart_partition_not_allowed)
            return
        }
        // These isInitialized guards turn the visibility swap into a no-op for any widget that has
        // not been assigned yet, instead of throwing.
        if (::widgetVacuumSmartPartitionAreaConfig.isInitialized) {
            widgetVacuumSmartPartitionAreaConfig.visibility = View.VISIBLE
            widgetVacuumSmartPartitionAreaConfig.applyPartitionMode(PartitionMode.MOP_MODE)
        }
        if (::widgetOperationConfirm.isInitialized) {
            widgetOperationConfirm.visibility = View.GONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            1 -> {
                // A missing intent or a missing extra counts as false, so interaction is turned
                // off only when the extra is explicitly true.
                if (data?.getBooleanExtra("com.dorrinia.robohome.android.intent.clear_map", false) == true) {
                    setInteractive(false)
                }
            }
            2 -> {
                // A cancelled pick leaves the drawing state and the buttons untouched.
                if (resultCode == Activity.RESULT_OK) {
                    // success is false when there is no URI, when the stream cannot be opened, or
                    // when decoding returns null.
                    var success = data?.data?.let {
                        contentResolver.openInputStream(it)?.use { stream ->
                            val srcData = stream.readBytes()
                            // The same value bounds both dimensions, so the picture is decoded to
                            // fit a square as wide as the map view.
                            val maxSize = mapView.width
                            val bitmap = BitmapDecoder.decodeSampledBitmap(srcData, maxSize, maxSize)
                            if (bitmap != null) {
                                mapView.setDrawingPicture(bitmap)
                                true
                            } else {
                                false
                            }
                        }
                    } ?: false

                    // The picture flag is set in both branches, so a failed load also clears any
                    // earlier picture mode.
                    if (success) {
                        mapView.setIsDrawingWithPicture(true)
                        widgetVacuumImageControlPanel.applyControlMode(ControlMode.DRAWING_SWEEP_PICTURE)
                        widgetOperationConfirm.setButtonOkText(R.string.activity_account_button_upload_avatar)
                    } else {
                        mapView.setIsDrawingWithPicture(false)
                        Toast.makeText(this, R.string.activity_device_warning_failed_to_parse_image_data, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    override fun onClick(v: View?) {
        if (v != null) {
            when (v.id) {
                R.id.image_load_map -> {
                    // The load-map guide is used only on the standard model with the isTesla
                    // config. Otherwise a popup of favorite map names is built and kept in
                    // activePopup.
                    if (FeatureFlags.getInstance().isStandardModel &&
                            !AppConfigUtil.getInstance().loadMapGuideShown) {
                        // The guide gets the activity through a WeakReference, so it holds the
                        // activity weakly.
                        guideWidget.delegate = WeakReference(this)
                        guideWidget.showLoadMapGuide()
                        guideWidget.visibility = View.VISIBLE
                    } else {
                        activePopup =
                            ManualControlController.Builder(this).create(viewModel.getFavoriteMapNames(), this)
                    }
                }
                // A tap on the root dismisses any open setting panels. Each widget is guarded
                // because it may not be assigned yet.
                R.id.constraint_device_root -> {
                    if (::widgetFanMode.isInitialized) {
                        widgetFanMode.setSettingVisibility(false)
                    }
                    if (::widgetSweepDirection.isInitialized) {
                        widgetSweepDirection.setSettingVisibility(false)
                    }
                    if (::widgetMoreFunction.isInitialized) {
                        if (widgetMoreFunction.visibility == View.VISIBLE) {
                            widgetMoreFunction.startAnimation(hideAnimation)
                            widgetMoreFunction.visibility = View.INVISIBLE
                        }
                    }
                }
            }
        }
    }
}
