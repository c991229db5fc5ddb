/*
 * Binds the activity_register layout to typed fields: the registerRoot FrameLayout and a
 * CenterToolbar, held under a ConstraintLayout root. inflate builds the view tree and delegates to
 * bind, which resolves each child by id. A missing child raises a NullPointerException carrying
 * its resource name instead of returning a partial binding.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;

import com.dorrinia.android.robohome.views.controls.CenterToolbar;
import com.tesla.android.vacuum.goog.R;

public final class ActivityRegisterBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout registerRoot;

  @NonNull
  public final CenterToolbar toolbar;

  private ActivityRegisterBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout registerRoot, @NonNull CenterToolbar toolbar) {
    this.rootView = rootView;
    this.registerRoot = registerRoot;
    this.toolbar = toolbar;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching. The root gets no parent-derived layout
    // params, and the caller must add getRoot() to a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_register, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRegisterBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported below.
    int id;
    missingId: {
      id = R.id.register_root;
      FrameLayout registerRoot = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (registerRoot == null) {
        break missingId;
      }

      id = R.id.toolbar;
      CenterToolbar toolbar = (CenterToolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast, not looked up, so the layout's top element must be a ConstraintLayout or
      // this throws ClassCastException.
      return new ActivityRegisterBinding((ConstraintLayout) rootView, registerRoot, toolbar);
    }
    // id names the first failed lookup, e.g. R.id.register_root if the container is absent,
    // whatever the toolbar's state.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
