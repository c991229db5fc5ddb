/*
 * Binds a manual-control widget layout: an SDPSteeringWheelView, two VacuumOperationImageButton
 * views and a text for each, under a ConstraintLayout root. inflate inflates detached, adds the
 * view to parent when asked and hands it to bind. bind looks up the five ids in order and either
 * builds the holder or throws with the resource name of the failed id. Field values never change
 * after construction.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dorrinia.android.robohome.views.device.SDPSteeringWheelView;
import com.dorrinia.android.robohome.views.device.VacuumOperationImageButton;
import com.tesla.android.vacuum.goog.R;

import androidx.viewbinding.ViewBindings;

public final class VacuumOperationManualControlBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as SDPSteeringWheelView; if the layout puts a view of another class under this id, the
   * generic lookup throws ClassCastException at assignment instead of returning null.
   */
  @NonNull
  public final SDPSteeringWheelView sweepManualControlView;

  @NonNull
  public final VacuumOperationImageButton backHomeManualImageButton;

  @NonNull
  public final VacuumOperationImageButton backManualImageButton;

  @NonNull
  public final TextView backHomeManualText;

  @NonNull
  public final TextView backManualText;

  private VacuumOperationManualControlBinding(@NonNull ConstraintLayout rootView,
      @NonNull SDPSteeringWheelView sweepManualControlView,
      @NonNull VacuumOperationImageButton backHomeManualImageButton,
      @NonNull VacuumOperationImageButton backManualImageButton,
      @NonNull TextView backHomeManualText, @NonNull TextView backManualText) {
    this.rootView = rootView;
    this.sweepManualControlView = sweepManualControlView;
    this.backHomeManualImageButton = backHomeManualImageButton;
    this.backManualImageButton = backManualImageButton;
    this.backHomeManualText = backHomeManualText;
    this.backManualText = backManualText;
  }

  @NonNull
  public static VacuumOperationManualControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater uses parent only for layout params and returns the widget root, which bind
    // casts to ConstraintLayout.
    View root = inflater.inflate(R.layout.widget_vacuum_operation_manual_control, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VacuumOperationManualControlBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the error names the first missing one.
    int id;
    // Order is steering view, the two image buttons, then the two texts; a layout lacking both
    // texts fails at text_back_home_manual_control.
    missingId: {
      id = R.id.button_sweep_manual_control;
      SDPSteeringWheelView sweepManualControlView = ViewBindings.findChildViewById(rootView, id);
      if (sweepManualControlView == null) {
        break missingId;
      }

      id = R.id.image_back_home_manual_control;
      VacuumOperationImageButton backHomeManualImageButton = ViewBindings.findChildViewById(rootView, id);
      if (backHomeManualImageButton == null) {
        break missingId;
      }

      id = R.id.image_back_manual_control;
      // Same class as the back-home button just found, so only the id separates the two; if the
      // layout swapped them, both lookups would still succeed with the controls exchanged.
      VacuumOperationImageButton backManualImageButton = ViewBindings.findChildViewById(rootView, id);
      if (backManualImageButton == null) {
        break missingId;
      }

      id = R.id.text_back_home_manual_control;
      TextView backHomeManualText = ViewBindings.findChildViewById(rootView, id);
      if (backHomeManualText == null) {
        break missingId;
      }

      id = R.id.text_back_manual_control;
      TextView backManualText = ViewBindings.findChildViewById(rootView, id);
      if (backManualText == null) {
        break missingId;
      }

      // The two image buttons and the two texts are same-typed pairs, so each pair must stay in
      // the constructor's order for the fields to match their ids.
      return new VacuumOperationManualControlBinding((ConstraintLayout) rootView,
          sweepManualControlView, backHomeManualImageButton, backManualImageButton,
          backHomeManualText, backManualText);
    }
    // getResourceName resolves the failing R id to its name, so the message names the view that
    // was expected instead of showing a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
