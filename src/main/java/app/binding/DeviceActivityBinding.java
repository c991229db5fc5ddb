/*
 * Binds the device screen's layout to typed references, one final field per view the screen needs,
 * so callers reach each widget without searching the view tree themselves. An instance comes from
 * inflate, which builds the activity_device layout and passes its root to bind, or from bind
 * called directly on a root that already exists. bind looks up each child id in a fixed order. It
 * then either passes every result to the private constructor or stops at the first absent view and
 * throws a NullPointerException that names it. Once built, the object only holds these references;
 * it keeps no other state and makes no further lookups.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.dorrinia.android.robohome.views.controls.CenterToolbar;
import com.dorrinia.android.robohome.views.controls.map_view.MapView;
import com.dorrinia.android.robohome.views.device.DeviceDisinfectionWidget;
import com.dorrinia.android.robohome.views.device.DeviceOperationConfirmWidget;
import com.dorrinia.android.robohome.views.device.DeviceStateWidget;
import com.dorrinia.android.robohome.views.device.SDPOperationWidget;
import com.dorrinia.android.robohome.views.device.VacuumFanModeWidget;
import com.dorrinia.android.robohome.views.device.VacuumFeatureStateWidget;
import com.dorrinia.android.robohome.views.device.VacuumImageControlPanel;
import com.dorrinia.android.robohome.views.device.VacuumInformationWidget;
import com.dorrinia.android.robohome.views.device.VacuumManualControlWidget;
import com.dorrinia.android.robohome.views.device.VacuumMopModeWidget;
import com.dorrinia.android.robohome.views.device.VacuumMoreFuncWidget;
import com.dorrinia.android.robohome.views.device.VacuumOperationWidget;
import com.dorrinia.android.robohome.views.device.VacuumSmartPartitionAreaConfigWidget;
import com.dorrinia.android.robohome.views.device.VacuumSweepDirectionWidget;
import com.dorrinia.android.robohome.views.guide.GuideWidget;
import com.tesla.android.vacuum.goog.R;

import androidx.viewbinding.ViewBindings;

/**
 * The constructor is private, so instances exist only through inflate or bind, and every public
 * field is final and set once.
 */
public final class DeviceActivityBinding {
  /**
   * Exposed through getRoot; it is the same object as contentLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Not looked up by id: bind casts the root view itself to this type, so this field and getRoot
   * refer to one view.
   */
  @NonNull
  public final ConstraintLayout contentLayout;

  @NonNull
  public final Guideline guideLine;

  @NonNull
  public final ImageView loadMapImage;

  @NonNull
  public final ImageView mapBackgroundImage;

  @NonNull
  public final MapView mapView;

  @NonNull
  public final CenterToolbar toolbar;

  @NonNull
  public final DeviceStateWidget deviceStateWidget;

  /**
   * The field name and the view type differ here; the view comes from id widget_device_sweeping.
   */
  @NonNull
  public final DeviceDisinfectionWidget deviceSweepingWidget;

  @NonNull
  public final VacuumFanModeWidget fanModeWidget;

  @NonNull
  public final VacuumFeatureStateWidget featureStateWidget;

  @NonNull
  public final GuideWidget guideWidget;

  @NonNull
  public final VacuumManualControlWidget manualControlWidget;

  @NonNull
  public final VacuumMopModeWidget mopModeWidget;

  @NonNull
  public final VacuumMoreFuncWidget moreFunctionWidget;

  @NonNull
  public final DeviceOperationConfirmWidget operationConfirmWidget;

  @NonNull
  public final SDPOperationWidget sdpOperationWidget;

  @NonNull
  public final VacuumSmartPartitionAreaConfigWidget smartPartitionAreaConfigWidget;

  @NonNull
  public final VacuumSweepDirectionWidget sweepDirectionWidget;

  @NonNull
  public final VacuumImageControlPanel imageControlPanel;

  @NonNull
  public final VacuumInformationWidget vacuumInfoWidget;

  @NonNull
  public final VacuumOperationWidget vacuumOperationWidget;

  /**
   * Stores the references without checking them; bind is the only caller and passes only views it
   * has already found.
   */
  private DeviceActivityBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout contentLayout, @NonNull Guideline guideLine,
      @NonNull ImageView loadMapImage, @NonNull ImageView mapBackgroundImage,
      @NonNull MapView mapView, @NonNull CenterToolbar toolbar,
      @NonNull DeviceStateWidget deviceStateWidget,
      @NonNull DeviceDisinfectionWidget deviceSweepingWidget,
      @NonNull VacuumFanModeWidget fanModeWidget,
      @NonNull VacuumFeatureStateWidget featureStateWidget, @NonNull GuideWidget guideWidget,
      @NonNull VacuumManualControlWidget manualControlWidget,
      @NonNull VacuumMopModeWidget mopModeWidget,
      @NonNull VacuumMoreFuncWidget moreFunctionWidget,
      @NonNull DeviceOperationConfirmWidget operationConfirmWidget,
      @NonNull SDPOperationWidget sdpOperationWidget,
      @NonNull VacuumSmartPartitionAreaConfigWidget smartPartitionAreaConfigWidget,
      @NonNull VacuumSweepDirectionWidget sweepDirectionWidget,
      @NonNull VacuumImageControlPanel imageControlPanel,
      @NonNull VacuumInformationWidget vacuumInfoWidget,
      @NonNull VacuumOperationWidget vacuumOperationWidget) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.guideLine = guideLine;
    this.loadMapImage = loadMapImage;
    this.mapBackgroundImage = mapBackgroundImage;
    this.mapView = mapView;
    this.toolbar = toolbar;
    this.deviceStateWidget = deviceStateWidget;
    this.deviceSweepingWidget = deviceSweepingWidget;
    this.fanModeWidget = fanModeWidget;
    this.featureStateWidget = featureStateWidget;
    this.guideWidget = guideWidget;
    this.manualControlWidget = manualControlWidget;
    this.mopModeWidget = mopModeWidget;
    this.moreFunctionWidget = moreFunctionWidget;
    this.operationConfirmWidget = operationConfirmWidget;
    this.sdpOperationWidget = sdpOperationWidget;
    this.smartPartitionAreaConfigWidget = smartPartitionAreaConfigWidget;
    this.sweepDirectionWidget = sweepDirectionWidget;
    this.imageControlPanel = imageControlPanel;
    this.vacuumInfoWidget = vacuumInfoWidget;
    this.vacuumOperationWidget = vacuumOperationWidget;
  }

  /**
   * Returns the view given to bind, which inflate has also added to the parent when asked.
   */
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has nothing to build layout params from, so layout_ attributes
    // on the layout's root element are not applied, and the root is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false lets the inflater give the root layout params
    // that fit that parent, while leaving the adding to the next step.
    View root = inflater.inflate(R.layout.activity_device, parent, false);
    if (attachToParent) {
      // The add is done here rather than by the inflater, so the root is already in the parent by
      // the time bind looks up its children; a true flag needs a non-null parent.
      parent.addView(root);
    }
    // If the inflated layout lacks any required child, this throws instead of returning.
    return bind(root);
  }

  /**
   * A return inside the labeled block is the only way out on success, so reaching the lines after
   * the block always means a view was absent. rootView must be a ConstraintLayout, because the
   * cast on entry throws ClassCastException before any lookup otherwise.
   */
  @NonNull
  public static DeviceActivityBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // The cast comes first, before any id is set; the root is reused as contentLayout rather
      // than found among its children.
      ConstraintLayout contentLayout = (ConstraintLayout) rootView;

      // Each id is assigned before its lookup so that, after a break, id still holds the one that
      // failed. For example, if image_load_map is absent, the guideline lookup succeeds, id
      // becomes image_load_map, the break fires, and the remaining eighteen views are never
      // searched.
      id = R.id.guide_line_load_map;
      // findChildViewById returns null when no view under the root has the id. The result type is
      // taken from the variable, so a view of another class under this id surfaces as a
      // ClassCastException rather than through the null branch.
      Guideline guideLine = ViewBindings.findChildViewById(rootView, id);
      if (guideLine == null) {
        break missingId;
      }

      id = R.id.image_load_map;
      ImageView loadMapImage = ViewBindings.findChildViewById(rootView, id);
      if (loadMapImage == null) {
        break missingId;
      }

      id = R.id.image_map_background;
      ImageView mapBackgroundImage = ViewBindings.findChildViewById(rootView, id);
      if (mapBackgroundImage == null) {
        break missingId;
      }

      id = R.id.map_view;
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      CenterToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.widget_device_state;
      DeviceStateWidget deviceStateWidget = ViewBindings.findChildViewById(rootView, id);
      if (deviceStateWidget == null) {
        break missingId;
      }

      id = R.id.widget_device_sweeping;
      DeviceDisinfectionWidget deviceSweepingWidget = ViewBindings.findChildViewById(rootView, id);
      if (deviceSweepingWidget == null) {
        break missingId;
      }

      id = R.id.widget_fan_mode;
      VacuumFanModeWidget fanModeWidget = ViewBindings.findChildViewById(rootView, id);
      if (fanModeWidget == null) {
        break missingId;
      }

      id = R.id.widget_feature_state;
      VacuumFeatureStateWidget featureStateWidget = ViewBindings.findChildViewById(rootView, id);
      if (featureStateWidget == null) {
        break missingId;
      }

      id = R.id.widget_guide;
      GuideWidget guideWidget = ViewBindings.findChildViewById(rootView, id);
      if (guideWidget == null) {
        break missingId;
      }

      id = R.id.widget_manual_control;
      VacuumManualControlWidget manualControlWidget = ViewBindings.findChildViewById(rootView, id);
      if (manualControlWidget == null) {
        break missingId;
      }

      id = R.id.widget_mop_mode;
      VacuumMopModeWidget mopModeWidget = ViewBindings.findChildViewById(rootView, id);
      if (mopModeWidget == null) {
        break missingId;
      }

      id = R.id.widget_more_function;
      VacuumMoreFuncWidget moreFunctionWidget = ViewBindings.findChildViewById(rootView, id);
      if (moreFunctionWidget == null) {
        break missingId;
      }

      id = R.id.widget_operation_confirm;
      DeviceOperationConfirmWidget operationConfirmWidget = ViewBindings.findChildViewById(rootView, id);
      if (operationConfirmWidget == null) {
        break missingId;
      }

      id = R.id.widget_sdp_operation;
      SDPOperationWidget sdpOperationWidget = ViewBindings.findChildViewById(rootView, id);
      if (sdpOperationWidget == null) {
        break missingId;
      }

      id = R.id.widget_smart_partition_area_config;
      VacuumSmartPartitionAreaConfigWidget smartPartitionAreaConfigWidget = ViewBindings.findChildViewById(rootView, id);
      if (smartPartitionAreaConfigWidget == null) {
        break missingId;
      }

      id = R.id.widget_sweep_direction;
      VacuumSweepDirectionWidget sweepDirectionWidget = ViewBindings.findChildViewById(rootView, id);
      if (sweepDirectionWidget == null) {
        break missingId;
      }

      id = R.id.widget_vacuum_image_control;
      VacuumImageControlPanel imageControlPanel = ViewBindings.findChildViewById(rootView, id);
      if (imageControlPanel == null) {
        break missingId;
      }

      id = R.id.widget_vacuum_info;
      VacuumInformationWidget vacuumInfoWidget = ViewBindings.findChildViewById(rootView, id);
      if (vacuumInfoWidget == null) {
        break missingId;
      }

      // This is the last of twenty lookups; if several views are absent, only the first in this
      // order is reported.
      id = R.id.widget_vacuum_operation;
      VacuumOperationWidget vacuumOperationWidget = ViewBindings.findChildViewById(rootView, id);
      if (vacuumOperationWidget == null) {
        break missingId;
      }

      // The root is cast again for the private rootView field, so it and contentLayout end up as
      // the same ConstraintLayout.
      return new DeviceActivityBinding((ConstraintLayout) rootView, contentLayout, guideLine,
          loadMapImage, mapBackgroundImage, mapView, toolbar, deviceStateWidget,
          deviceSweepingWidget, fanModeWidget, featureStateWidget, guideWidget, manualControlWidget,
          mopModeWidget, moreFunctionWidget, operationConfirmWidget, sdpOperationWidget,
          smartPartitionAreaConfigWidget, sweepDirectionWidget, imageControlPanel, vacuumInfoWidget,
          vacuumOperationWidget);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full
    // package:id/entry name, so a missing toolbar gives a message ending in id/toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so callers are not forced to catch it; it is thrown
    // whenever the layout and these lookups disagree.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
