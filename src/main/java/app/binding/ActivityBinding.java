/*
 * Binds the adaptive floor detection layout to typed fields for its toolbar and switch. inflate
 * creates the view tree and bind finds both children. The private constructor runs only once both
 * lookups have succeeded.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.dorrinia.android.robohome.views.controls.CenterToolbar;
import com.tesla.android.vacuum.goog.R;

/**
 * Holds the views of R.layout.activity: the adaptive floor detection screen, its title bar and switch.
 */
public final class ActivityBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CenterToolbar toolbar;

  @NonNull
  public final Switch switchAdaptiveFloorDetection;

  private ActivityBinding(@NonNull ConstraintLayout rootView, @NonNull CenterToolbar toolbar, @NonNull Switch switchAdaptiveFloorDetection) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.switchAdaptiveFloorDetection = switchAdaptiveFloorDetection;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout's root is returned directly, because attaching is left to the addView below.
    View root = inflater.inflate(R.layout.activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported below.
    int id;
    missingId: {
      id = R.id.toolbar;
      CenterToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.switch_adaptive_floor_detection;
      // findChildViewById searches the views under rootView for the id. A null here means the
      // layout lacks the switch.
      Switch switchAdaptiveFloorDetection = ViewBindings.findChildViewById(rootView, id);
      if (switchAdaptiveFloorDetection == null) {
        break missingId;
      }

      // rootView is cast, so binding a view whose root is not a ConstraintLayout throws
      // ClassCastException.
      return new ActivityBinding((ConstraintLayout) rootView, toolbar, switchAdaptiveFloorDetection);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException that carries the resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
