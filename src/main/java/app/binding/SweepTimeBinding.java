/*
 * Exposes the ten children of the sweep_time layout, five ImageViews and five ConstraintLayouts
 * paired by name, as final fields. inflate creates the tree, attaches it when asked, and then
 * calls bind. bind resolves all five image IDs first and then all five layout IDs, and builds the
 * binding only when every one is found. The static methods keep no state between calls, so each
 * inflate or bind produces a separate binding over its own tree.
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
 * Holds the five duration rows of the sweep_time layout and their check icons.
 */
public final class SweepTimeBinding {
  /**
   * Root of the bound tree, returned by getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The five image fields use the same names as the five layout fields below, but the binding does
   * not link an image to its row.
   */
  @NonNull
  public final ImageView imageHalfHour;

  @NonNull
  public final ImageView imageOneHalfHour;

  @NonNull
  public final ImageView imageOneHour;

  @NonNull
  public final ImageView imageTwoHours;

  @NonNull
  public final ImageView imageUnlimited;

  /**
   * The layout rows are required just like the images, so dropping a row from the layout makes
   * bind throw.
   */
  @NonNull
  public final ConstraintLayout layoutHalfHour;

  @NonNull
  public final ConstraintLayout layoutOneHalfHour;

  @NonNull
  public final ConstraintLayout layoutOneHour;

  @NonNull
  public final ConstraintLayout layoutTwoHours;

  @NonNull
  public final ConstraintLayout layoutUnlimited;

  /**
   * Private; the only caller is bind, after every lookup has succeeded.
   */
  private SweepTimeBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView imageHalfHour,
      @NonNull ImageView imageOneHalfHour, @NonNull ImageView imageOneHour,
      @NonNull ImageView imageTwoHours, @NonNull ImageView imageUnlimited,
      @NonNull ConstraintLayout layoutHalfHour, @NonNull ConstraintLayout layoutOneHalfHour,
      @NonNull ConstraintLayout layoutOneHour, @NonNull ConstraintLayout layoutTwoHours,
      @NonNull ConstraintLayout layoutUnlimited) {
    this.rootView = rootView;
    this.imageHalfHour = imageHalfHour;
    this.imageOneHalfHour = imageOneHalfHour;
    this.imageOneHour = imageOneHour;
    this.imageTwoHours = imageTwoHours;
    this.imageUnlimited = imageUnlimited;
    this.layoutHalfHour = layoutHalfHour;
    this.layoutOneHalfHour = layoutOneHalfHour;
    this.layoutOneHour = layoutOneHour;
    this.layoutTwoHours = layoutTwoHours;
    this.layoutUnlimited = layoutUnlimited;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SweepTimeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so root layout_ attributes are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SweepTimeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false in every case so that inflate returns the layout's root for bind, not
    // parent.
    View root = inflater.inflate(R.layout.sweep_time, parent, false);
    // parent must be non-null when attaching, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // A bind failure leaves an already attached root inside parent.
    return bind(root);
  }

  @NonNull
  public static SweepTimeBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the error names the first missing one.
    int id;
    missingId: {
      // The images are checked before the layouts. For example, if image_two_hours and
      // layout_half_hour are both absent, the message names image_two_hours.
      id = R.id.image_half_hour;
      ImageView imageHalfHour = ViewBindings.findChildViewById(rootView, id);
      if (imageHalfHour == null) {
        break missingId;
      }

      id = R.id.image_one_half_hour;
      ImageView imageOneHalfHour = ViewBindings.findChildViewById(rootView, id);
      if (imageOneHalfHour == null) {
        break missingId;
      }

      id = R.id.image_one_hour;
      ImageView imageOneHour = ViewBindings.findChildViewById(rootView, id);
      if (imageOneHour == null) {
        break missingId;
      }

      id = R.id.image_two_hours;
      ImageView imageTwoHours = ViewBindings.findChildViewById(rootView, id);
      if (imageTwoHours == null) {
        break missingId;
      }

      id = R.id.image_unlimited;
      ImageView imageUnlimited = ViewBindings.findChildViewById(rootView, id);
      if (imageUnlimited == null) {
        break missingId;
      }

      // Reaching this line means all five images were found.
      id = R.id.layout_half_hour;
      ConstraintLayout layoutHalfHour = ViewBindings.findChildViewById(rootView, id);
      if (layoutHalfHour == null) {
        break missingId;
      }

      id = R.id.layout_one_half_hour;
      ConstraintLayout layoutOneHalfHour = ViewBindings.findChildViewById(rootView, id);
      if (layoutOneHalfHour == null) {
        break missingId;
      }

      id = R.id.layout_one_hour;
      ConstraintLayout layoutOneHour = ViewBindings.findChildViewById(rootView, id);
      if (layoutOneHour == null) {
        break missingId;
      }

      id = R.id.layout_two_hours;
      ConstraintLayout layoutTwoHours = ViewBindings.findChildViewById(rootView, id);
      if (layoutTwoHours == null) {
        break missingId;
      }

      id = R.id.layout_unlimited;
      ConstraintLayout layoutUnlimited = ViewBindings.findChildViewById(rootView, id);
      if (layoutUnlimited == null) {
        break missingId;
      }

      // Reached only after all ten lookups; the layout's root must be a ConstraintLayout for the
      // cast.
      return new SweepTimeBinding((ConstraintLayout) rootView, imageHalfHour, imageOneHalfHour,
          imageOneHour, imageTwoHours, imageUnlimited, layoutHalfHour, layoutOneHalfHour,
          layoutOneHour, layoutTwoHours, layoutUnlimited);
    }
    // getResourceName turns the failed ID into package:id/name, for example ending in
    // id/layout_unlimited.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
