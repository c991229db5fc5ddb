/*
 * Ties the sdp_operation layout to typed references. inflate builds the view tree from the layout
 * resource, adds it to a parent when asked, and hands the root to bind. bind looks up five
 * required children by ID and passes them, with the root, to the private constructor. Every field
 * is final and set once, so a binding always reflects the tree it was built from. If any child is
 * absent, bind throws rather than return a binding with a null field.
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

import com.dorrinia.android.robohome.views.device.SDPSteeringWheelView;
import com.dorrinia.android.robohome.views.device.VacuumOperationImageButton;
import com.tesla.android.vacuum.goog.R;

/**
 * The back-home, spot-move and steering-wheel controls of the sdp_operation layout.
 */
public final class SdpOperationBinding {
  /**
   * Root of the bound tree, the same object bind cast to ConstraintLayout; getRoot returns it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final VacuumOperationImageButton imageSdpBackHome;

  @NonNull
  public final TextView textSdpBackHome;

  @NonNull
  public final SDPSteeringWheelView buttonSdpManualControl;

  @NonNull
  public final VacuumOperationImageButton imageSdpSpotMove;

  @NonNull
  public final TextView textSdpSpotMove;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   */
  private SdpOperationBinding(@NonNull ConstraintLayout rootView, @NonNull VacuumOperationImageButton imageSdpBackHome, @NonNull TextView textSdpBackHome, @NonNull SDPSteeringWheelView buttonSdpManualControl, @NonNull VacuumOperationImageButton imageSdpSpotMove, @NonNull TextView textSdpSpotMove) {
    this.rootView = rootView;
    this.imageSdpBackHome = imageSdpBackHome;
    this.textSdpBackHome = textSdpBackHome;
    this.buttonSdpManualControl = buttonSdpManualControl;
    this.imageSdpSpotMove = imageSdpSpotMove;
    this.textSdpSpotMove = textSdpSpotMove;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SdpOperationBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing no parent and no attaching, so layout_ attributes on the layout's root are
    // not turned into layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SdpOperationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params from parent
    // while leaving root detached. It also makes inflate return the layout's own root rather than
    // parent.
    View root = inflater.inflate(R.layout.sdp_operation, parent, false);
    // parent must be non-null whenever attachToParent is true, because addView is called on it
    // with no check.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional addView, so if a lookup fails the root is already in parent
    // when attachToParent was true.
    return bind(root);
  }

  @NonNull
  public static SdpOperationBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.image_sdp_back_home;
      VacuumOperationImageButton imageSdpBackHome = ViewBindings.findChildViewById(rootView, id);
      if (imageSdpBackHome == null) {
        break missingId;
      }

      id = R.id.text_sdp_back_home;
      TextView textSdpBackHome = ViewBindings.findChildViewById(rootView, id);
      if (textSdpBackHome == null) {
        break missingId;
      }

      id = R.id.button_sdp_manual_control;
      SDPSteeringWheelView buttonSdpManualControl = ViewBindings.findChildViewById(rootView, id);
      if (buttonSdpManualControl == null) {
        break missingId;
      }

      id = R.id.image_sdp_spot_move;
      VacuumOperationImageButton imageSdpSpotMove = ViewBindings.findChildViewById(rootView, id);
      if (imageSdpSpotMove == null) {
        break missingId;
      }

      id = R.id.text_sdp_spot_move;
      TextView textSdpSpotMove = ViewBindings.findChildViewById(rootView, id);
      if (textSdpSpotMove == null) {
        break missingId;
      }

      // Reached only when all five lookups succeed. The layout's root must be a ConstraintLayout,
      // or this cast throws ClassCastException.
      return new SdpOperationBinding((ConstraintLayout) rootView, imageSdpBackHome, textSdpBackHome, buttonSdpManualControl, imageSdpSpotMove, textSdpSpotMove);
    }
    // Reached only through a break. getResourceName turns the int ID into its package:id/name
    // form. For example, with text_sdp_back_home absent, the message ends in
    // id/text_sdp_back_home, and the three later IDs were never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
