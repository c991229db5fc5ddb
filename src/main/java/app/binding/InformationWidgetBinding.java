/*
 * Wraps the inflated information_widget view tree and exposes five TextView children as fields.
 * inflate creates the tree and hands it to bind, the only caller of the private constructor, so a
 * built instance has every child non-null. bind searches for the children in a fixed order and
 * throws on the first one absent, naming it by resource name.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.tesla.android.vacuum.goog.R;

/**
 * The area, time and battery texts of the information_widget layout.
 */
public final class InformationWidgetBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView textSweepAreaData;

  @NonNull
  public final TextView textSweepAreaUnit;

  @NonNull
  public final TextView textSweepTimeData;

  @NonNull
  public final TextView textSweepTimeUnit;

  @NonNull
  public final TextView textBatteryData;

  private InformationWidgetBinding(@NonNull ConstraintLayout rootView, @NonNull TextView textSweepAreaData, @NonNull TextView textSweepAreaUnit, @NonNull TextView textSweepTimeData, @NonNull TextView textSweepTimeUnit, @NonNull TextView textBatteryData) {
    this.rootView = rootView;
    this.textSweepAreaData = textSweepAreaData;
    this.textSweepAreaUnit = textSweepAreaUnit;
    this.textSweepTimeData = textSweepTimeData;
    this.textSweepTimeUnit = textSweepTimeUnit;
    this.textBatteryData = textBatteryData;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InformationWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with no parent and no attaching, so the root carries no container
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InformationWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false returns the layout root instead of parent, which is the view bind expects; attaching
    // is handled below.
    View root = inflater.inflate(R.layout.information_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InformationWidgetBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    // id is reassigned before every lookup so the break leaves it on the failing view. With
    // text_sweep_time_unit missing, area data, area unit and time data are found,
    // text_battery_data is never searched, and the message ends in id/text_sweep_time_unit.
    missingId: {
      id = R.id.text_sweep_area_data;
      TextView textSweepAreaData = ViewBindings.findChildViewById(rootView, id);
      if (textSweepAreaData == null) {
        break missingId;
      }

      id = R.id.text_sweep_area_unit;
      TextView textSweepAreaUnit = ViewBindings.findChildViewById(rootView, id);
      if (textSweepAreaUnit == null) {
        break missingId;
      }

      id = R.id.text_sweep_time_data;
      TextView textSweepTimeData = ViewBindings.findChildViewById(rootView, id);
      if (textSweepTimeData == null) {
        break missingId;
      }

      id = R.id.text_sweep_time_unit;
      TextView textSweepTimeUnit = ViewBindings.findChildViewById(rootView, id);
      if (textSweepTimeUnit == null) {
        break missingId;
      }

      id = R.id.text_battery_data;
      TextView textBatteryData = ViewBindings.findChildViewById(rootView, id);
      if (textBatteryData == null) {
        break missingId;
      }

      // Casting throws ClassCastException when the layout root is not a ConstraintLayout.
      return new InformationWidgetBinding((ConstraintLayout) rootView, textSweepAreaData, textSweepAreaUnit, textSweepTimeData, textSweepTimeUnit, textBatteryData);
    }
    // Reached only after a break; getResourceName turns the numeric id into a readable
    // package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
