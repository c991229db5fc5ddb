/*
 * Wraps the activity_reset_pwd layout so callers reach its resetPwdRoot FrameLayout and
 * CenterToolbar as fields instead of by id. Either inflate overload inflates the layout and passes
 * the root to bind, which does the lookups and construction. A child missing from the tree stops
 * binding with a NullPointerException naming its id.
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

public final class ActivityResetPwdBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout resetPwdRoot;

  @NonNull
  public final CenterToolbar toolbar;

  private ActivityResetPwdBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout resetPwdRoot, @NonNull CenterToolbar toolbar) {
    this.rootView = rootView;
    this.resetPwdRoot = resetPwdRoot;
    this.toolbar = toolbar;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityResetPwdBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityResetPwdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here, since the inflater is told not to attach.
    // Attaching happens solely through addView below, which requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_reset_pwd, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityResetPwdBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported below.
    int id;
    missingId: {
      id = R.id.reset_pwd_root;
      FrameLayout resetPwdRoot = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (resetPwdRoot == null) {
        break missingId;
      }

      id = R.id.toolbar;
      CenterToolbar toolbar = (CenterToolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Only reached when both lookups succeeded, so every field of the binding is non-null,
      // matching the @NonNull annotations.
      return new ActivityResetPwdBinding((ConstraintLayout) rootView, resetPwdRoot, toolbar);
    }
    // getResourceName turns the numeric id back into a package:id/entry string for the error
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
