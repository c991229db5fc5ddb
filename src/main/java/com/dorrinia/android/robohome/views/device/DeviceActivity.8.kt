package com.dorrinia.android.robohome.views.device

import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import activity.BaseActivity
import app.config.AppConfig.FeatureFlags
import app.robohome.devicepresenter.ControlMode
import app.robohome.devicepresenter.DeviceStateListener
import app.robohome.devicepresenter.FanModeListener
import app.robohome.devicepresenter.FeatureStateListener
import app.robohome.devicepresenter.ImageControlDelegate
import app.robohome.devicepresenter.ManualControlController
import app.robohome.devicepresenter.ManualControlDelegate
import app.robohome.devicepresenter.ManualControlMode
import app.robohome.devicepresenter.MapEditPresenter
import app.robohome.devicepresenter.ModeSelectListener
import app.robohome.devicepresenter.MopModeListener
import app.robohome.devicepresenter.MoreFuncDelegate
import app.robohome.devicepresenter.MoreFunctionListener
import app.robohome.devicepresenter.OperationConfirmListener
import app.robohome.devicepresenter.OperationDelegate
import app.robohome.devicepresenter.VacuumOperationListener
import app.feedback.AppUtils
import app.ui.ProgressDialog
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
import app.model.DeviceState
import app.model.FanMode
import app.alexa.AppConfigUtil.AreaUnitConfigHolder

class DeviceActivity : BaseActivity(), TitleBarListener, VacuumOperationListener,
  OperationDelegate, FanModeListener, FeatureStateListener, MoreFunctionListener,
  MapViewListener, MoreFuncDelegate, DeviceStateListener, ManualControlDelegate,
  ImageControlDelegate, DrawingListener, View.OnClickListener, MopModeListener,
  ManualControlController.ManualControlListener, OperationConfirmListener, ModeSelectListener,
  GuideCallback {

  private lateinit var viewModel: MapEditPresenter

  private lateinit var toolbar: CenterToolbar
  private lateinit var guideWidget: GuideWidget
  private lateinit var widgetVacuumInfo: VacuumInformationWidget

  private lateinit var widgetVacuumOperation: VacuumOperationWidget

  private lateinit var widgetSweepDirection: VacuumSweepDirectionWidget
  private lateinit var widgetFanMode: VacuumFanModeWidget
  private lateinit var widgetOperationConfirm: DeviceOperationConfirmWidget
  private lateinit var widgetMoreFunction: VacuumMoreFuncWidget
  private lateinit var widgetVacuumImageControlPanel: VacuumImageControlPanel
  private lateinit var widgetDeviceState: DeviceStateWidget
  private lateinit var widgetVacuumFeatureState: VacuumFeatureStateWidget
  private lateinit var mapView: MapView
  private lateinit var imageLoadMap: ImageView
  private lateinit var widgetVacuumMopMode: VacuumMopModeWidget

  private var dialog: ProgressDialog? = null

  // Current operation mode of the screen
  private var editMode = ManualControlMode.NONE
  private var activePopup: ManualControlController? = null

  // Animation for display and hide
  private var showAnimation = TranslateAnimation(
    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
    Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f
  )
  private var hideAnimation = TranslateAnimation(
    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f
  )

  /**
   * Flips the more-function panel with a slide, then sets the button icon from the new visibility.
   * Any value other than INVISIBLE, including GONE, counts as hidden here, so GONE leads to the
   * show branch.
   */
  override fun toggleMoreFunction() {
    if (widgetMoreFunction.visibility == View.INVISIBLE) {
      widgetMoreFunction.startAnimation(showAnimation)
      widgetMoreFunction.visibility = View.VISIBLE
    } else {
      widgetMoreFunction.startAnimation(hideAnimation)
      widgetMoreFunction.visibility = View.INVISIBLE
    }

    when {
      widgetMoreFunction.visibility == View.INVISIBLE -> {
        widgetVacuumOperation.setMoreFuncImageResource(R.mipmap.activity_device_more_func)
      }
      widgetMoreFunction.visibility == View.VISIBLE -> {
        widgetVacuumOperation.setMoreFuncImageResource(R.mipmap.activity_device_more_func_hight)
      }
      else -> {
      }
    }

    // Fan, sweep-direction and mop setting panels are always closed on every toggle, whichever way
    // the panel moved.
    widgetFanMode.setSettingVisibility(false)
    widgetSweepDirection.setSettingVisibility(false)
    widgetVacuumMopMode.setSettingVisibility(false)
  }

  override fun startRegionSweep() {
    // On a standard model with area units enabled, the guide is shown and every state check below
    // is skipped. The method still falls through and enters region-sweep mode.
    val isStandardModel = FeatureFlags.getLazyInstance().isStandardModel
    if (isStandardModel && !AreaUnitConfigHolder.getLazyInstance().regionGuideShown) {
      guideWidget.setDelegate(WeakReference(this))
      guideWidget.showRegionGuide()
      guideWidget.visibility = View.VISIBLE
    } else {
      // The checks run in a fixed order, and only the first failing one shows a warning.
      // CONNECTING gets the same offline message as OFFLINE.
      if (viewModel.deviceStateSubject.state === DeviceState.FIRMWARE_UPDATING) {
        AppUtils.showWarning(
          this,
          R.string.activity_device_warning_firmware_updating_forbid_operating
        )
        return
      }

      if (viewModel.deviceStateSubject.state === DeviceState.SPEECH_UPDATING) {
        AppUtils.showWarning(
          this,
          R.string.activity_device_warning_voice_updating_forbid_operating
        )
        return
      }

      if (viewModel.deviceStateSubject.state === DeviceState.OFFLINE) {
        AppUtils.showWarning(this, R.string.warning_device_is_offline)
        return
      }

      if (viewModel.deviceStateSubject.state === DeviceState.CONNECTING) {
        AppUtils.showWarning(this, R.string.warning_device_is_offline)
        return
      }

      if (viewModel.isDyeingFlag) {
        AppUtils.showWarning(this, R.string.activity_device_warning_edit_region_disabled)
        return
      }

      // A null at any step of the pose chain counts as having no map. So does a zero in either
      // coordinate, not just both: a pose of (0, 5) is rejected.
      val isolatedNull = viewModel.robotPoseRef?.get()?.mapSize
      if (isolatedNull == null || isolatedNull.x == 0 || isolatedNull.y == 0) {
        AppUtils.showWarning(this, R.string.activity_device_warning_region_clean_no_map)
        return
      }
    }
    toggleMoreFunction()
    updateOperationWidgetVisibility(true)
    widgetOperationConfirm.setButtonOkText(R.string.activity_device_button_start_clean)
    widgetVacuumInfo.visibility = View.GONE
    widgetFanMode.visibility = View.GONE
    widgetSweepDirection.visibility = View.GONE
    widgetVacuumMopMode.visibility = View.GONE
    widgetDeviceState.visibility = View.GONE
    widgetVacuumFeatureState.visibility = View.GONE
    imageLoadMap.visibility = View.GONE
    toolbar.setTitle(R.string.activity_device_title_region_sweep)
    // Set before applyControlMode, which receives the new mode.
    editMode = ManualControlMode.SWEEP_AREA
    widgetVacuumImageControlPanel.visibility = View.VISIBLE
    widgetVacuumImageControlPanel.applyControlMode(
      ControlMode.REGION_NON_CHOSEN,
      MapViewMode.SHOW,
      editMode
    )
    mapView.setShowSweepingRegion(true)
    mapView.setMapGestureMode(MapGestureMode.REGION_SWEEP)
    mapView.setRegionEditMode(MapViewMode.SHOW)
  }

  override fun onStep(step: Int) {
    // Every step hides and clears the guide first. Steps with no flag, such as 1 to 4, do only
    // that.
    guideWidget.visibility = View.GONE
    guideWidget.clearPage()
    when (step) {
      // Steps 5 and 6 both set the same flag.
      5 -> {
        AreaUnitConfigHolder.getLazyInstance().useSkillGuideShown = true
      }
      6 -> {
        AreaUnitConfigHolder.getLazyInstance().useSkillGuideShown = true
      }
      7 -> {
        AreaUnitConfigHolder.getLazyInstance().spotGuideShown = true
      }
      8 -> {
        AreaUnitConfigHolder.getLazyInstance().regionGuideShown = true
      }
      9 -> {
        AreaUnitConfigHolder.getLazyInstance().drawGuideShown = true
      }
      10 -> {
        AreaUnitConfigHolder.getLazyInstance().smartPartitionGuideShown = true
      }
      11 -> {
        AreaUnitConfigHolder.getLazyInstance().virtualWallGuideShown = true
      }
      12 -> {
        AreaUnitConfigHolder.getLazyInstance().forbiddenGuideShown = true
      }
      13 -> {
        AreaUnitConfigHolder.getLazyInstance().manualSweepGuideShown = true
      }
      14 -> {
        AreaUnitConfigHolder.getLazyInstance().loadMapGuideShown = true
        // Only step 14 goes further, opening a ManualControlController built from the favorite map
        // names and keeping it in activePopup.
        activePopup = ManualControlController.Factory(this@DeviceActivity)
          .create(
            viewModel.favoriteMapNames,
            this
          )
      }
      else -> {

      }
    }
  }

  override fun onFanModeSelected(mode: FanMode) {
    // The tracking block is checked before any device state, so it takes priority over the update
    // and offline warnings.
    if (viewModel.radicalTracking) {
      AppUtils.showWarning(
        this@DeviceActivity,
        R.string.activity_random_try_warning_no_operate_permission
      )
      return
    }

    if (viewModel.deviceStateSubject.state === DeviceState.SPEECH_UPDATING) {
      AppUtils.showWarning(
        this@DeviceActivity,
        R.string.activity_device_warning_voice_updating_forbid_operating
      )
      return
    }

    if (viewModel.deviceStateSubject.state === DeviceState.FIRMWARE_UPDATING) {
      AppUtils.showWarning(
        this@DeviceActivity,
        R.string.activity_device_warning_firmware_updating_forbid_operating
      )
      return
    }

    if (viewModel.deviceStateSubject.state === DeviceState.OFFLINE ||
      viewModel.deviceStateSubject.state === DeviceState.CONNECTING
    ) {
      AppUtils.showWarning(
        this@DeviceActivity,
        R.string.warning_device_is_offline
      )
      return
    }

    // Reached only when every check passes. After that the widget shows the new mode before it is
    // sent to the view model, and a rejected selection changes neither.
    dialog?.dismiss()
    widgetFanMode.setFanMode(mode)
    viewModel.setWorkMode(mode)
  }

  /**
   * After a drawing is cleared, all setting panels close and the more-function panel slides out
   * only if it is showing.
   */
  override fun onDrawingCleared() {
    widgetFanMode.setSettingVisibility(false)
    widgetSweepDirection.setSettingVisibility(false)
    widgetVacuumMopMode.setSettingVisibility(false)

    if (widgetMoreFunction.visibility == View.VISIBLE) {
      widgetMoreFunction.startAnimation(hideAnimation)
      widgetMoreFunction.visibility = View.INVISIBLE
    }

    widgetVacuumOperation.refreshButtonState()
  }

  override fun startManualControl() {
    // Manual control is refused while the device is in any of these cleaning or exploring states.
    if (viewModel.deviceStateSubject.state == DeviceState.SWEEPING ||
      viewModel.deviceStateSubject.state == DeviceState.SMART_SWEEP ||
      viewModel.deviceStateSubject.state == DeviceState.SWEEP_SPOT ||
      viewModel.deviceStateSubject.state == DeviceState.DRAWING_SWEEP ||
      viewModel.deviceStateSubject.state == DeviceState.REGION_SWEEP ||
      viewModel.deviceStateSubject.state == DeviceState.AUTO_EXPLORING ||
      viewModel.deviceStateSubject.state == DeviceState.EDGE_SWEEPING
    ) {
      AppUtils.showWarning(
        this@DeviceActivity,
        R.string.activity_device_manual_control_tip
      )
      return
    }

    if (FeatureFlags.getLazyInstance().isLambot) {
      val isNeedShowGuide =
        !AreaUnitConfigHolder.getLazyInstance().manualSweepGuideShown
      // The guide overlays the screen, but manual control is entered either way.
      if (isNeedShowGuide) {
        guideWidget.setDelegate(WeakReference(this))
        guideWidget.showManualSweepGuide()
        guideWidget.visibility = View.VISIBLE
      }
    }

    // Any open setting panels close through the toggle as well.
    toggleMoreFunction()
    showManualControl(true)
    widgetDeviceState.setManualControl(ManualControlMode.MANUAL_CONTROL)
    toolbar.setTitle(R.string.activity_device_manual_control_title)
    editMode = ManualControlMode.MANUAL_CONTROL
    mapView.setMapGestureMode(MapGestureMode.MANUAL_CONTROL)
    // Manual control brings back the widgets that region sweep hides.
    widgetFanMode.visibility = View.VISIBLE
    widgetSweepDirection.visibility = View.VISIBLE
    widgetVacuumMopMode.visibility = View.VISIBLE
    widgetVacuumInfo.visibility = View.VISIBLE
    widgetDeviceState.visibility = View.VISIBLE
    widgetVacuumFeatureState.visibility = View.VISIBLE
    imageLoadMap.visibility = View.VISIBLE
  }

}
