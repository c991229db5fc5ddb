/*
 * Gathers the device center screen's views into one object with typed references: the toolbar, the
 * device list, the sweep info panel with its data and unit texts, the sweep and add buttons, the
 * last-page button layout and the pager indicator. Both inflate overloads end in bind, and bind
 * can also be given a root that is already inflated. bind resolves every child by id in a fixed
 * order and throws at the first one it cannot find, so a binding it returns never holds a null
 * view.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBindings;

import com.dorrinia.android.robohome.views.center.PagerIndicator;
import com.dorrinia.android.robohome.views.controls.CenterToolbar;
import com.tesla.android.vacuum.goog.R;

/**
 * Holds the views of R.layout.activity_device_center. Instances come only from bind, which checks
 * every field before the private constructor runs.
 */
public final class ActivityDeviceCenterBinding {
  /**
   * This is the root that bind was given, not a child found by id. It is cast in bind, which
   * throws ClassCastException if the layout's root is not a ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CenterToolbar toolbar;

  @NonNull
  public final RecyclerView recyclerDevices;

  @NonNull
  public final ConstraintLayout layoutSweepInfo;

  @NonNull
  public final TextView textAreaData;

  @NonNull
  public final TextView textTimeData;

  @NonNull
  public final TextView textBatteryData;

  @NonNull
  public final TextView textAreaUnit;

  @NonNull
  public final Button buttonSweep;

  @NonNull
  public final LinearLayout layoutLastPageButton;

  @NonNull
  public final Button buttonAdd;

  @NonNull
  public final PagerIndicator pagerIndicator;

  private ActivityDeviceCenterBinding(@NonNull ConstraintLayout rootView,
      @NonNull CenterToolbar toolbar,
      @NonNull RecyclerView recyclerDevices,
      @NonNull ConstraintLayout layoutSweepInfo,
      @NonNull TextView textAreaData,
      @NonNull TextView textTimeData,
      @NonNull TextView textBatteryData,
      @NonNull TextView textAreaUnit,
      @NonNull Button buttonSweep,
      @NonNull LinearLayout layoutLastPageButton,
      @NonNull Button buttonAdd,
      @NonNull PagerIndicator pagerIndicator) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.recyclerDevices = recyclerDevices;
    this.layoutSweepInfo = layoutSweepInfo;
    this.textAreaData = textAreaData;
    this.textTimeData = textTimeData;
    this.textBatteryData = textBatteryData;
    this.textAreaUnit = textAreaUnit;
    this.buttonSweep = buttonSweep;
    this.layoutLastPageButton = layoutLastPageButton;
    this.buttonAdd = buttonAdd;
    this.pagerIndicator = pagerIndicator;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has no container to resolve the root's layout attributes against.
   */
  @NonNull
  public static ActivityDeviceCenterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceCenterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told false, and attaching is done by addView below. This way a parent
    // still supplies layout params, while bind always receives the layout's own root rather than
    // the parent that inflate would return when attaching.
    View root = inflater.inflate(R.layout.activity_device_center, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeviceCenterBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported below.
    int id;
    // A failed lookup breaks out to the error code after this block. Reaching the return inside it
    // means all eleven children were found.
    missingId: {
      id = R.id.toolbar;
      // If a view with this id exists but has another type, the cast throws ClassCastException.
      // Only an absent view gives null and takes the break.
      CenterToolbar toolbar = (CenterToolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.recycler_devices;
      RecyclerView recyclerDevices = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerDevices == null) {
        break missingId;
      }

      id = R.id.layout_sweep_info;
      ConstraintLayout layoutSweepInfo = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (layoutSweepInfo == null) {
        break missingId;
      }

      id = R.id.text_area_data;
      TextView textAreaData = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textAreaData == null) {
        break missingId;
      }

      id = R.id.text_time_data;
      TextView textTimeData = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textTimeData == null) {
        break missingId;
      }

      id = R.id.text_battery_data;
      TextView textBatteryData = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textBatteryData == null) {
        break missingId;
      }

      id = R.id.text_area_unit;
      TextView textAreaUnit = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textAreaUnit == null) {
        break missingId;
      }

      id = R.id.button_sweep;
      Button buttonSweep = (Button) ViewBindings.findChildViewById(rootView, id);
      if (buttonSweep == null) {
        break missingId;
      }

      id = R.id.layout_last_page_button;
      LinearLayout layoutLastPageButton = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (layoutLastPageButton == null) {
        break missingId;
      }

      id = R.id.button_add;
      Button buttonAdd = (Button) ViewBindings.findChildViewById(rootView, id);
      if (buttonAdd == null) {
        break missingId;
      }

      id = R.id.pager_indicator;
      PagerIndicator pagerIndicator = (PagerIndicator) ViewBindings.findChildViewById(rootView, id);
      if (pagerIndicator == null) {
        break missingId;
      }

      // The arguments must follow the constructor's parameter order, because several of them share
      // a type and a swap would still compile.
      return new ActivityDeviceCenterBinding((ConstraintLayout) rootView, toolbar, recyclerDevices, layoutSweepInfo, textAreaData, textTimeData, textBatteryData, textAreaUnit, buttonSweep, layoutLastPageButton, buttonAdd, pagerIndicator);
    }
    // id still holds the last id tried. For example, if text_time_data is absent, the three
    // lookups before it succeed, the break leaves id = R.id.text_time_data, and the message ends
    // in id/text_time_data.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
