/*
 * Binds the share-device screen to a fragment container and a toolbar. inflate creates the tree,
 * optionally attaches it to parent, and passes it to bind. bind checks share_device_root first and
 * then toolbar_share_device, and throws naming the first missing one. getRoot returns the outer
 * ConstraintLayout.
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

public final class ActivityShareDeviceBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Despite its ID, this is a child FragmentContainerView and not the binding's root; rootView,
   * the outer ConstraintLayout, is what getRoot returns.
   */
  @NonNull
  public final FragmentContainerView shareDeviceRoot;

  @NonNull
  public final CenterToolbar toolbar;

  private ActivityShareDeviceBinding(@NonNull ConstraintLayout rootView,
      @NonNull FragmentContainerView shareDeviceRoot, @NonNull CenterToolbar toolbar) {
    this.rootView = rootView;
    this.shareDeviceRoot = shareDeviceRoot;
    this.toolbar = toolbar;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityShareDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShareDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_share_device, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShareDeviceBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.share_device_root;
      FragmentContainerView shareDeviceRoot = ViewBindings.findChildViewById(rootView, id);
      if (shareDeviceRoot == null) {
        break missingId;
      }

      // This layout's toolbar uses toolbar_share_device rather than the toolbar ID used elsewhere,
      // so the two can't be swapped between layouts.
      id = R.id.toolbar_share_device;
      CenterToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout.
      return new ActivityShareDeviceBinding((ConstraintLayout) rootView, shareDeviceRoot, toolbar);
    }
    // id names whichever of the two lookups failed; if both are missing, share_device_root is
    // reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
