/*
 * Binds the vacuum_mop_mode layout. inflate builds the tree, attaches it when asked, and hands the
 * root to bind. bind looks up seven required children in order: the image, the container and then
 * five option texts. Only when all seven are found does it call the private constructor. Each
 * field is final and non-null once built, and a missing child makes bind throw instead.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.tesla.android.vacuum.goog.R;

/**
 * The mop-mode image and its five options (vacuum_mop_mode layout).
 */
public final class VacuumMopModeBinding {
  /**
   * Root of the bound tree, the object bind cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imageMopMode;

  /**
   * The option container and its five texts are separate fields, and bind does not check that the
   * texts sit inside it.
   */
  @NonNull
  public final ConstraintLayout layoutModeSet;

  @NonNull
  public final TextView textNone;

  @NonNull
  public final TextView textSlow;

  @NonNull
  public final TextView textNormal;

  @NonNull
  public final TextView textFast;

  @NonNull
  public final TextView textMax;

  /**
   * Private; bind passes only views it has found.
   */
  private VacuumMopModeBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView imageMopMode, @NonNull ConstraintLayout layoutModeSet, @NonNull TextView textNone, @NonNull TextView textSlow, @NonNull TextView textNormal, @NonNull TextView textFast, @NonNull TextView textMax) {
    this.rootView = rootView;
    this.imageMopMode = imageMopMode;
    this.layoutModeSet = layoutModeSet;
    this.textNone = textNone;
    this.textSlow = textSlow;
    this.textNormal = textNormal;
    this.textFast = textFast;
    this.textMax = textMax;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VacuumMopModeBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so root layout_ attributes are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VacuumMopModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the layout's root, which bind needs, rather
    // than parent.
    View root = inflater.inflate(R.layout.vacuum_mop_mode, parent, false);
    // A non-null parent is required when this is true.
    if (attachToParent) {
      parent.addView(root);
    }
    // If bind throws after attaching, the root stays in parent.
    return bind(root);
  }

  @NonNull
  public static VacuumMopModeBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.image_mop_mode;
      ImageView imageMopMode = ViewBindings.findChildViewById(rootView, id);
      if (imageMopMode == null) {
        break missingId;
      }

      id = R.id.layout_mode_set;
      ConstraintLayout layoutModeSet = ViewBindings.findChildViewById(rootView, id);
      if (layoutModeSet == null) {
        break missingId;
      }

      // The texts are checked in the order none, slow, normal, fast, max. For example, with
      // text_fast absent, text_max is never looked up.
      id = R.id.text_none;
      TextView textNone = ViewBindings.findChildViewById(rootView, id);
      if (textNone == null) {
        break missingId;
      }

      id = R.id.text_slow;
      TextView textSlow = ViewBindings.findChildViewById(rootView, id);
      if (textSlow == null) {
        break missingId;
      }

      id = R.id.text_normal;
      TextView textNormal = ViewBindings.findChildViewById(rootView, id);
      if (textNormal == null) {
        break missingId;
      }

      id = R.id.text_fast;
      TextView textFast = ViewBindings.findChildViewById(rootView, id);
      if (textFast == null) {
        break missingId;
      }

      id = R.id.text_max;
      TextView textMax = ViewBindings.findChildViewById(rootView, id);
      if (textMax == null) {
        break missingId;
      }

      // The cast needs the layout's root to be a ConstraintLayout.
      return new VacuumMopModeBinding((ConstraintLayout) rootView, imageMopMode, layoutModeSet, textNone, textSlow, textNormal, textFast, textMax);
    }
    // getResourceName expands the failed ID to package:id/name, for example ending in
    // id/text_fast.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
