/*
 * Maps the nineteen required child views of the fragment_edit_schedule layout onto public final
 * fields: row containers, their value texts, two switches and a delete button. inflate builds the
 * tree and hands it to bind. bind fetches the views in field order, stops at the first one absent
 * and throws with that id's resource name. Only when all are found does bind call the private
 * constructor, so a binding never holds a null view.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;

import com.tesla.android.vacuum.goog.R;

/**
 * Holds the rows of the fragment_edit_schedule layout. The two switches keep the ids\nswitch_region and switch_smart_sweep,
     which the fragment compares.
 */
public final class FragmentEditScheduleBinding {
  /**
   * Root of the inflated layout; bind requires it to be a ConstraintLayout and casts it without a
   * check.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout dateLayout;

  @NonNull
  public final TextView dateText;

  /**
   * Typed as a TextView though bound from day_layout, unlike the ConstraintLayout rows such as
   * dateLayout.
   */
  @NonNull
  public final TextView dayLayout;

  @NonNull
  public final Button deleteButton;

  @NonNull
  public final ConstraintLayout deviceLayout;

  @NonNull
  public final ConstraintLayout durationLayout;

  @NonNull
  public final TextView durationText;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final TextView regionCountText;

  @NonNull
  public final ConstraintLayout regionLayout;

  /**
   * A framework android.widget.Switch, so a layout that puts a different switch class under this
   * id fails the implicit cast in bind.
   */
  @NonNull
  public final Switch regionSwitch;

  @NonNull
  public final ConstraintLayout repeatLayout;

  @NonNull
  public final TextView repeatText;

  @NonNull
  public final ConstraintLayout scheduleLayout;

  @NonNull
  public final TextView smartSweepCountText;

  @NonNull
  public final ConstraintLayout smartSweepLayout;

  @NonNull
  public final Switch smartSweepSwitch;

  @NonNull
  public final ConstraintLayout timeLayout;

  @NonNull
  public final TextView timeText;

  /**
   * Takes the views in the same order bind looks them up; with twenty parameters of repeated
   * types, swapping two of the same type compiles but binds the wrong view.
   */
  private FragmentEditScheduleBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout dateLayout, @NonNull TextView dateText, @NonNull TextView dayLayout,
      @NonNull Button deleteButton, @NonNull ConstraintLayout deviceLayout,
      @NonNull ConstraintLayout durationLayout, @NonNull TextView durationText,
      @NonNull TextView nameText, @NonNull TextView regionCountText,
      @NonNull ConstraintLayout regionLayout, @NonNull Switch regionSwitch,
      @NonNull ConstraintLayout repeatLayout, @NonNull TextView repeatText,
      @NonNull ConstraintLayout scheduleLayout, @NonNull TextView smartSweepCountText,
      @NonNull ConstraintLayout smartSweepLayout, @NonNull Switch smartSweepSwitch,
      @NonNull ConstraintLayout timeLayout, @NonNull TextView timeText) {
    this.rootView = rootView;
    this.dateLayout = dateLayout;
    this.dateText = dateText;
    this.dayLayout = dayLayout;
    this.deleteButton = deleteButton;
    this.deviceLayout = deviceLayout;
    this.durationLayout = durationLayout;
    this.durationText = durationText;
    this.nameText = nameText;
    this.regionCountText = regionCountText;
    this.regionLayout = regionLayout;
    this.regionSwitch = regionSwitch;
    this.repeatLayout = repeatLayout;
    this.repeatText = repeatText;
    this.scheduleLayout = scheduleLayout;
    this.smartSweepCountText = smartSweepCountText;
    this.smartSweepLayout = smartSweepLayout;
    this.smartSweepSwitch = smartSweepSwitch;
    this.timeLayout = timeLayout;
    this.timeText = timeText;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEditScheduleBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without parent or attach; the returned root is in no hierarchy until the caller
    // adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEditScheduleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by addView after inflation, so it needs a non-null parent; the
    // inflate call itself always passes false.
    View root = inflater.inflate(R.layout.fragment_edit_schedule, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEditScheduleBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the error names the first missing one.
    int id;
    // With date_layout and date_text present and day_layout absent, the block stops at the third
    // lookup, and the sixteen later ids are never searched.
    missingId: {
      id = R.id.date_layout;
      ConstraintLayout dateLayout = ViewBindings.findChildViewById(rootView, id);
      if (dateLayout == null) {
        break missingId;
      }

      id = R.id.date_text;
      TextView dateText = ViewBindings.findChildViewById(rootView, id);
      if (dateText == null) {
        break missingId;
      }

      id = R.id.day_layout;
      TextView dayLayout = ViewBindings.findChildViewById(rootView, id);
      if (dayLayout == null) {
        break missingId;
      }

      id = R.id.delete_button;
      Button deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.device_layout;
      ConstraintLayout deviceLayout = ViewBindings.findChildViewById(rootView, id);
      if (deviceLayout == null) {
        break missingId;
      }

      id = R.id.duration_layout;
      ConstraintLayout durationLayout = ViewBindings.findChildViewById(rootView, id);
      if (durationLayout == null) {
        break missingId;
      }

      id = R.id.duration_text;
      TextView durationText = ViewBindings.findChildViewById(rootView, id);
      if (durationText == null) {
        break missingId;
      }

      id = R.id.name_text;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.region_count_text;
      TextView regionCountText = ViewBindings.findChildViewById(rootView, id);
      if (regionCountText == null) {
        break missingId;
      }

      id = R.id.region_layout;
      ConstraintLayout regionLayout = ViewBindings.findChildViewById(rootView, id);
      if (regionLayout == null) {
        break missingId;
      }

      id = R.id.switch_region;
      // findChildViewById is generic, so the Switch type is inferred from this variable; a view of
      // another class under this id throws ClassCastException here rather than returning null.
      Switch regionSwitch = ViewBindings.findChildViewById(rootView, id);
      if (regionSwitch == null) {
        break missingId;
      }

      id = R.id.repeat_layout;
      ConstraintLayout repeatLayout = ViewBindings.findChildViewById(rootView, id);
      if (repeatLayout == null) {
        break missingId;
      }

      id = R.id.repeat_text;
      TextView repeatText = ViewBindings.findChildViewById(rootView, id);
      if (repeatText == null) {
        break missingId;
      }

      id = R.id.schedule_layout;
      ConstraintLayout scheduleLayout = ViewBindings.findChildViewById(rootView, id);
      if (scheduleLayout == null) {
        break missingId;
      }

      id = R.id.smart_sweep_count_text;
      TextView smartSweepCountText = ViewBindings.findChildViewById(rootView, id);
      if (smartSweepCountText == null) {
        break missingId;
      }

      id = R.id.smart_sweep_layout;
      ConstraintLayout smartSweepLayout = ViewBindings.findChildViewById(rootView, id);
      if (smartSweepLayout == null) {
        break missingId;
      }

      id = R.id.switch_smart_sweep;
      // Same inference as for regionSwitch; both switches must be present for bind to succeed.
      Switch smartSweepSwitch = ViewBindings.findChildViewById(rootView, id);
      if (smartSweepSwitch == null) {
        break missingId;
      }

      id = R.id.time_layout;
      ConstraintLayout timeLayout = ViewBindings.findChildViewById(rootView, id);
      if (timeLayout == null) {
        break missingId;
      }

      id = R.id.time_text;
      TextView timeText = ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      // Runs only when all nineteen lookups succeeded; the argument order must match the
      // constructor's, as several neighbours share a type.
      return new FragmentEditScheduleBinding((ConstraintLayout) rootView, dateLayout, dateText,
          dayLayout, deleteButton, deviceLayout, durationLayout, durationText, nameText,
          regionCountText, regionLayout, regionSwitch, repeatLayout, repeatText, scheduleLayout,
          smartSweepCountText, smartSweepLayout, smartSweepSwitch, timeLayout, timeText);
    }
    // getResourceName turns the int id into its package:type/name form for the message, e.g.
    // ending in id/time_text when the last lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure surfaces as a NullPointerException whose message carries the resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
