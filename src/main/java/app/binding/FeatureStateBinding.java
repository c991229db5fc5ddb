/*
 * Binds the four image views of the feature_state layout to typed fields so callers reach them
 * without their own lookups. inflate builds the view tree and hands its root to bind. bind looks
 * up each icon by id under that root, stops at the first one absent and throws with its resource
 * name. Otherwise it returns a binding holding the root and all four views. The fields are final
 * and set once, so a binding keeps the views of the tree it was built from.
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
 * The four feature-state icons of the feature_state layout.
 */
public final class FeatureStateBinding {
  /**
   * The inflated layout root, taken from the view passed to bind and cast there to
   * ConstraintLayout, so a layout with any other root type fails in bind with ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imageWaterMark;

  @NonNull
  public final ImageView imageDoNotDisturb;

  @NonNull
  public final ImageView imageKidMode;

  @NonNull
  public final ImageView imageAdaptiveFloorDetection;

  /**
   * Private, so instances come only from bind, after every view was found non-null.
   */
  private FeatureStateBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView imageWaterMark, @NonNull ImageView imageDoNotDisturb, @NonNull ImageView imageKidMode, @NonNull ImageView imageAdaptiveFloorDetection) {
    this.rootView = rootView;
    this.imageWaterMark = imageWaterMark;
    this.imageDoNotDisturb = imageDoNotDisturb;
    this.imageKidMode = imageKidMode;
    this.imageAdaptiveFloorDetection = imageAdaptiveFloorDetection;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FeatureStateBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach, so the root is built detached and gets no layout
    // params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FeatureStateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; addView below does, so when attachToParent is true the parent
    // must be non-null.
    View root = inflater.inflate(R.layout.feature_state, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FeatureStateBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    // The order of the lookups decides which id is reported: with both the kid mode and floor
    // detection icons absent, the block stops at image_kid_mode and the message names that id.
    missingId: {
      id = R.id.image_water_mark;
      ImageView imageWaterMark = ViewBindings.findChildViewById(rootView, id);
      if (imageWaterMark == null) {
        break missingId;
      }

      id = R.id.image_do_not_disturb;
      ImageView imageDoNotDisturb = ViewBindings.findChildViewById(rootView, id);
      if (imageDoNotDisturb == null) {
        break missingId;
      }

      id = R.id.image_kid_mode;
      ImageView imageKidMode = ViewBindings.findChildViewById(rootView, id);
      if (imageKidMode == null) {
        break missingId;
      }

      id = R.id.image_adaptive_floor_detection;
      ImageView imageAdaptiveFloorDetection = ViewBindings.findChildViewById(rootView, id);
      if (imageAdaptiveFloorDetection == null) {
        break missingId;
      }

      return new FeatureStateBinding((ConstraintLayout) rootView, imageWaterMark, imageDoNotDisturb, imageKidMode, imageAdaptiveFloorDetection);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
