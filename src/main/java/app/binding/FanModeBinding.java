/*
 * Wraps the fan_mode layout: an image, a ConstraintLayout holding the mode options and four
 * numbered option TextViews. inflate builds the tree and passes its root to bind, which looks up
 * all six views in a fixed order. A binding exists only when all six are found; otherwise bind
 * throws naming the first missing id. The option fields are set by position, so text_fan_mode_1
 * through text_fan_mode_4 map to textFanMode1 through textFanMode4 only through that order.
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
 * The fan-mode image and its four options (fan_mode layout).
 */
public final class FanModeBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imageFanMode;

  /**
   * A nested ConstraintLayout, distinct from the root, that must still be present for bind to
   * succeed.
   */
  @NonNull
  public final ConstraintLayout layoutModeSet;

  /**
   * The suffixes 1 to 4 match the id suffixes text_fan_mode_1 to text_fan_mode_4 one for one.
   */
  @NonNull
  public final TextView textFanMode1;

  @NonNull
  public final TextView textFanMode2;

  @NonNull
  public final TextView textFanMode3;

  @NonNull
  public final TextView textFanMode4;

  /**
   * The four option TextViews share a type, so exchanging two of them in a call compiles but shows
   * each option's text on the wrong view; keep the call in bind in this order.
   */
  private FanModeBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView imageFanMode, @NonNull ConstraintLayout layoutModeSet, @NonNull TextView textFanMode1, @NonNull TextView textFanMode2, @NonNull TextView textFanMode3, @NonNull TextView textFanMode4) {
    this.rootView = rootView;
    this.imageFanMode = imageFanMode;
    this.layoutModeSet = layoutModeSet;
    this.textFanMode1 = textFanMode1;
    this.textFanMode2 = textFanMode2;
    this.textFanMode3 = textFanMode3;
    this.textFanMode4 = textFanMode4;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FanModeBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment; the caller places the root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FanModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that bind gets the new root; when attachToParent is true, parent
    // must be non-null for addView.
    View root = inflater.inflate(R.layout.fan_mode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FanModeBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.image_fan_mode;
      ImageView imageFanMode = ViewBindings.findChildViewById(rootView, id);
      if (imageFanMode == null) {
        break missingId;
      }

      id = R.id.layout_mode_set;
      ConstraintLayout layoutModeSet = ViewBindings.findChildViewById(rootView, id);
      if (layoutModeSet == null) {
        break missingId;
      }

      // The options are checked from 1 up; if text_fan_mode_2 and text_fan_mode_4 are both
      // missing, the error names text_fan_mode_2.
      id = R.id.text_fan_mode_1;
      TextView textFanMode1 = ViewBindings.findChildViewById(rootView, id);
      if (textFanMode1 == null) {
        break missingId;
      }

      id = R.id.text_fan_mode_2;
      TextView textFanMode2 = ViewBindings.findChildViewById(rootView, id);
      if (textFanMode2 == null) {
        break missingId;
      }

      id = R.id.text_fan_mode_3;
      TextView textFanMode3 = ViewBindings.findChildViewById(rootView, id);
      if (textFanMode3 == null) {
        break missingId;
      }

      id = R.id.text_fan_mode_4;
      TextView textFanMode4 = ViewBindings.findChildViewById(rootView, id);
      if (textFanMode4 == null) {
        break missingId;
      }

      // Throws ClassCastException if the fan_mode root is not a ConstraintLayout; the arguments
      // follow the constructor order.
      return new FanModeBinding((ConstraintLayout) rootView, imageFanMode, layoutModeSet, textFanMode1, textFanMode2, textFanMode3, textFanMode4);
    }
    // id is the lookup that failed, which may be the image, the mode-set layout or one of the four
    // options.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
