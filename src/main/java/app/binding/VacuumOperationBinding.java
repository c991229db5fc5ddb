/*
 * Binds a widget layout of operation controls: one VacuumOperationCleanButton, two
 * VacuumOperationImageButton views and a text for each image button, all under a ConstraintLayout
 * root. inflate creates the tree and bind resolves the five views by id, producing a holder only
 * when all exist. The two image buttons share one type, so only their ids tell them apart.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dorrinia.android.robohome.views.device.VacuumOperationCleanButton;
import com.dorrinia.android.robohome.views.device.VacuumOperationImageButton;
import com.tesla.android.vacuum.goog.R;

import androidx.viewbinding.ViewBindings;

public final class VacuumOperationBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final VacuumOperationCleanButton sweepButton;

  @NonNull
  public final VacuumOperationImageButton backHomeImageButton;

  @NonNull
  public final VacuumOperationImageButton moreFuncImageButton;

  @NonNull
  public final TextView backHomeText;

  @NonNull
  public final TextView moreFuncText;

  private VacuumOperationBinding(@NonNull ConstraintLayout rootView,
      @NonNull VacuumOperationCleanButton sweepButton,
      @NonNull VacuumOperationImageButton backHomeImageButton,
      @NonNull VacuumOperationImageButton moreFuncImageButton, @NonNull TextView backHomeText,
      @NonNull TextView moreFuncText) {
    this.rootView = rootView;
    this.sweepButton = sweepButton;
    this.backHomeImageButton = backHomeImageButton;
    this.moreFuncImageButton = moreFuncImageButton;
    this.backHomeText = backHomeText;
    this.moreFuncText = moreFuncText;
  }

  @NonNull
  public static VacuumOperationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the widget detached inside the inflater, so the returned view is its own root;
    // addView below attaches it only when attachToParent is true.
    View root = inflater.inflate(R.layout.widget_vacuum_operation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VacuumOperationBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the error names the first missing one.
    int id;
    // Lookups run clean button, the two image buttons, then the two texts; a layout missing only
    // text_more_func fails on the fifth step.
    missingId: {
      id = R.id.button_sweep;
      VacuumOperationCleanButton sweepButton = ViewBindings.findChildViewById(rootView, id);
      if (sweepButton == null) {
        break missingId;
      }

      // image_back_home and image_more_func both resolve to VacuumOperationImageButton; if their
      // ids were swapped in the layout, the lookups would still succeed but each field would hold
      // the other control.
      id = R.id.image_back_home;
      VacuumOperationImageButton backHomeImageButton = ViewBindings.findChildViewById(rootView, id);
      if (backHomeImageButton == null) {
        break missingId;
      }

      id = R.id.image_more_func;
      VacuumOperationImageButton moreFuncImageButton = ViewBindings.findChildViewById(rootView, id);
      if (moreFuncImageButton == null) {
        break missingId;
      }

      id = R.id.text_back_home;
      TextView backHomeText = ViewBindings.findChildViewById(rootView, id);
      if (backHomeText == null) {
        break missingId;
      }

      id = R.id.text_more_func;
      TextView moreFuncText = ViewBindings.findChildViewById(rootView, id);
      if (moreFuncText == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order; the paired image buttons and paired
      // texts share types, so swapping either pair would still compile.
      return new VacuumOperationBinding((ConstraintLayout) rootView, sweepButton,
          backHomeImageButton, moreFuncImageButton, backHomeText, moreFuncText);
    }
    // Reached only through a break, with id set to the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
