/*
 * Binds the sweep-history screen to a fragment container and a toolbar. Both inflate overloads end
 * in bind, which requires fragment_container and then toolbar, and throws naming the first one
 * missing. The holder's getRoot returns the outer ConstraintLayout.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;

import androidx.viewbinding.ViewBindings;

import com.dorrinia.android.robohome.views.controls.CenterToolbar;
import com.tesla.android.vacuum.goog.R;

public final class ActivitySweepHistoryBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Uses the same fragment_container ID as the add-new-device layout. Each bind searches only its
   * own rootView, so the shared ID does not clash.
   */
  @NonNull
  public final FragmentContainerView fragmentContainer;

  @NonNull
  public final CenterToolbar toolbar;

  private ActivitySweepHistoryBinding(@NonNull ConstraintLayout rootView,
      @NonNull FragmentContainerView fragmentContainer, @NonNull CenterToolbar toolbar) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
    this.toolbar = toolbar;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySweepHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySweepHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false so the returned view is the new root; attaching is handled
    // by the branch below.
    View root = inflater.inflate(R.layout.activity_sweep_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySweepHistoryBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.fragment_container;
      FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      // Typed as CenterToolbar, so the view at R.id.toolbar must be that class or a subclass, or
      // the assignment throws ClassCastException.
      id = R.id.toolbar;
      CenterToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires activity_sweep_history's root to be a ConstraintLayout.
      return new ActivitySweepHistoryBinding((ConstraintLayout) rootView, fragmentContainer,
          toolbar);
    }
    // For example, a tree with a container but no toolbar leaves id at R.id.toolbar, and the
    // message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
