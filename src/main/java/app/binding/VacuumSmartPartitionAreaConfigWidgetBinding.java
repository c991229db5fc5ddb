/*
 * Binds the vacuum_smart_partition_area_config_widget layout to eleven typed children: a fan
 * container with four numbered fan images, and a mop container with five named mop images. inflate
 * builds the tree, attaches it when asked, and hands the root to bind. bind resolves the fan group
 * and then the mop group, and builds the binding only when all eleven children are present.
 * Instances hold nothing else, so each call to inflate or bind yields a separate binding.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.tesla.android.vacuum.goog.R;

/**
 * The fan and mop options of one smart-partition room (vacuum_smart_partition_area_config_widget layout).
 */
public final class VacuumSmartPartitionAreaConfigWidgetBinding {
  /**
   * Root of the bound tree, returned by getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The fan container is a required field of its own; bind looks up the fan images by their own
   * IDs rather than through it.
   */
  @NonNull
  public final ConstraintLayout layoutFanMode;

  /**
   * The fan images are numbered 1 to 4 rather than named like the mop images. Any mapping from
   * number to fan level lies outside this class.
   */
  @NonNull
  public final ImageView imageFanMode1;

  @NonNull
  public final ImageView imageFanMode2;

  @NonNull
  public final ImageView imageFanMode3;

  @NonNull
  public final ImageView imageFanMode4;

  /**
   * The mop container is checked only after all four fan images, so a missing fan image is
   * reported ahead of it.
   */
  @NonNull
  public final ConstraintLayout layoutMopMode;

  @NonNull
  public final ImageView imageMopModeNone;

  @NonNull
  public final ImageView imageMopModeSlow;

  @NonNull
  public final ImageView imageMopModeNormal;

  @NonNull
  public final ImageView imageMopModeFast;

  @NonNull
  public final ImageView imageMopModeMax;

  /**
   * Private; the arguments arrive in field order from bind, each already checked for null.
   */
  private VacuumSmartPartitionAreaConfigWidgetBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout layoutFanMode, @NonNull ImageView imageFanMode1, @NonNull ImageView imageFanMode2, @NonNull ImageView imageFanMode3, @NonNull ImageView imageFanMode4, @NonNull ConstraintLayout layoutMopMode, @NonNull ImageView imageMopModeNone, @NonNull ImageView imageMopModeSlow, @NonNull ImageView imageMopModeNormal, @NonNull ImageView imageMopModeFast, @NonNull ImageView imageMopModeMax) {
    this.rootView = rootView;
    this.layoutFanMode = layoutFanMode;
    this.imageFanMode1 = imageFanMode1;
    this.imageFanMode2 = imageFanMode2;
    this.imageFanMode3 = imageFanMode3;
    this.imageFanMode4 = imageFanMode4;
    this.layoutMopMode = layoutMopMode;
    this.imageMopModeNone = imageMopModeNone;
    this.imageMopModeSlow = imageMopModeSlow;
    this.imageMopModeNormal = imageMopModeNormal;
    this.imageMopModeFast = imageMopModeFast;
    this.imageMopModeMax = imageMopModeMax;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VacuumSmartPartitionAreaConfigWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the root's layout_ attributes are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VacuumSmartPartitionAreaConfigWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the layout's root, the view bind searches,
    // rather than parent.
    View root = inflater.inflate(R.layout.vacuum_smart_partition_area_config_widget, parent, false);
    // parent must be non-null when attachToParent is true, because addView is called on it
    // unchecked.
    if (attachToParent) {
      parent.addView(root);
    }
    // If bind throws after attaching, the root stays in parent.
    return bind(root);
  }

  @NonNull
  public static VacuumSmartPartitionAreaConfigWidgetBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    missingId: {
      // The fan container comes first. For example, with layout_fan_mode and image_mop_mode_max
      // both absent, only layout_fan_mode is reported and no image is looked up.
      id = R.id.layout_fan_mode;
      ConstraintLayout layoutFanMode = ViewBindings.findChildViewById(rootView, id);
      if (layoutFanMode == null) {
        break missingId;
      }

      id = R.id.image_fan_mode_1;
      ImageView imageFanMode1 = ViewBindings.findChildViewById(rootView, id);
      if (imageFanMode1 == null) {
        break missingId;
      }

      id = R.id.image_fan_mode_2;
      ImageView imageFanMode2 = ViewBindings.findChildViewById(rootView, id);
      if (imageFanMode2 == null) {
        break missingId;
      }

      id = R.id.image_fan_mode_3;
      ImageView imageFanMode3 = ViewBindings.findChildViewById(rootView, id);
      if (imageFanMode3 == null) {
        break missingId;
      }

      id = R.id.image_fan_mode_4;
      ImageView imageFanMode4 = ViewBindings.findChildViewById(rootView, id);
      if (imageFanMode4 == null) {
        break missingId;
      }

      // Reaching the mop container means the fan container and all four fan images were found.
      id = R.id.layout_mop_mode;
      ConstraintLayout layoutMopMode = ViewBindings.findChildViewById(rootView, id);
      if (layoutMopMode == null) {
        break missingId;
      }

      id = R.id.image_mop_mode_none;
      ImageView imageMopModeNone = ViewBindings.findChildViewById(rootView, id);
      if (imageMopModeNone == null) {
        break missingId;
      }

      id = R.id.image_mop_mode_slow;
      ImageView imageMopModeSlow = ViewBindings.findChildViewById(rootView, id);
      if (imageMopModeSlow == null) {
        break missingId;
      }

      id = R.id.image_mop_mode_normal;
      ImageView imageMopModeNormal = ViewBindings.findChildViewById(rootView, id);
      if (imageMopModeNormal == null) {
        break missingId;
      }

      id = R.id.image_mop_mode_fast;
      ImageView imageMopModeFast = ViewBindings.findChildViewById(rootView, id);
      if (imageMopModeFast == null) {
        break missingId;
      }

      // image_mop_mode_max is the last lookup, and the earlier ten have succeeded if it runs.
      id = R.id.image_mop_mode_max;
      ImageView imageMopModeMax = ViewBindings.findChildViewById(rootView, id);
      if (imageMopModeMax == null) {
        break missingId;
      }

      // Reached only after all eleven lookups succeed. The layout's root must be a
      // ConstraintLayout for this cast.
      return new VacuumSmartPartitionAreaConfigWidgetBinding((ConstraintLayout) rootView, layoutFanMode, imageFanMode1, imageFanMode2, imageFanMode3, imageFanMode4, layoutMopMode, imageMopModeNone, imageMopModeSlow, imageMopModeNormal, imageMopModeFast, imageMopModeMax);
    }
    // getResourceName expands the failed ID to package:id/name, for example ending in
    // id/image_fan_mode_3.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
