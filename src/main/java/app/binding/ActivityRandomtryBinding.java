/*
 * Binds the trial device screen: a toolbar, a text for the empty case, and a list inside a
 * constraint layout. Both inflate overloads hand the fresh root to bind. bind looks up the four
 * children in a fixed order and throws at the first one it cannot find, so a built instance has
 * every field set.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBindings;

import com.dorrinia.android.robohome.views.controls.CenterToolbar;
import com.tesla.android.vacuum.goog.R;

/**
 * Holds the views of activity_randomtry (the trial device list): the toolbar, the empty text and
 * the grid inside the tappable retry area.
 */
public final class ActivityRandomtryBinding {
  /**
   * Taken by casting the view given to bind. Unlike the other fields, it has no id of its own to
   * check.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout constraintRandomTry;

  @NonNull
  public final RecyclerView recyclerviewRandomTry;

  @NonNull
  public final TextView textDeviceTrialEmpty;

  @NonNull
  public final CenterToolbar toolbar;

  private ActivityRandomtryBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout constraintRandomTry, @NonNull RecyclerView recyclerviewRandomTry,
      @NonNull TextView textDeviceTrialEmpty, @NonNull CenterToolbar toolbar) {
    this.rootView = rootView;
    this.constraintRandomTry = constraintRandomTry;
    this.recyclerviewRandomTry = recyclerviewRandomTry;
    this.textDeviceTrialEmpty = textDeviceTrialEmpty;
    this.toolbar = toolbar;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRandomtryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRandomtryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach, so bind gets the layout root and not the parent. When
    // attachToParent is true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.activity_randomtry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRandomtryBinding bind(@NonNull View rootView) {
    // Every view is required; the first missing one is reported by its resource name.
    int id;
    // The order is container, list, empty text, then toolbar. When several are absent, only the
    // earliest in this order is named.
    missingId: {
      id = R.id.constraint_random_try;
      ConstraintLayout constraintRandomTry = ViewBindings.findChildViewById(rootView, id);
      if (constraintRandomTry == null) {
        break missingId;
      }

      id = R.id.recyclerview_random_try;
      RecyclerView recyclerviewRandomTry = ViewBindings.findChildViewById(rootView, id);
      if (recyclerviewRandomTry == null) {
        break missingId;
      }

      id = R.id.text_device_trial_empty;
      TextView textDeviceTrialEmpty = ViewBindings.findChildViewById(rootView, id);
      if (textDeviceTrialEmpty == null) {
        break missingId;
      }

      id = R.id.toolbar;
      CenterToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Only reached after all four lookups returned non-null. The root cast still throws
      // ClassCastException if the root is not a ConstraintLayout.
      return new ActivityRandomtryBinding((ConstraintLayout) rootView, constraintRandomTry,
          recyclerviewRandomTry, textDeviceTrialEmpty, toolbar);
    }
    // For example, a missing empty text after the container and list were found leaves id =
    // R.id.text_device_trial_empty, which getResourceName turns into the full
    // package:id/text_device_trial_empty name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
