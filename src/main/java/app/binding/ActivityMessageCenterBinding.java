/*
 * Gives typed access to the two required children of the activity_message_center layout, a
 * FrameLayout container and a CenterToolbar. Both inflate overloads inflate the layout and hand
 * its root to bind. bind looks up each child by id and either builds the immutable binding or
 * throws a NullPointerException naming the first absent id. bind also accepts a view inflated
 * elsewhere.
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

public final class ActivityMessageCenterBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout messageCenterRoot;

  @NonNull
  public final CenterToolbar toolbar;

  private ActivityMessageCenterBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout messageCenterRoot, @NonNull CenterToolbar toolbar) {
    this.rootView = rootView;
    this.messageCenterRoot = messageCenterRoot;
    this.toolbar = toolbar;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMessageCenterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMessageCenterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater always gets false, so it can take layout params from parent without attaching.
    // The addView below is the only attach, and it needs a non-null parent whenever attachToParent
    // is true.
    View root = inflater.inflate(R.layout.activity_message_center, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMessageCenterBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported below.
    int id;
    missingId: {
      id = R.id.message_center_root;
      FrameLayout messageCenterRoot = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (messageCenterRoot == null) {
        break missingId;
      }

      id = R.id.toolbar;
      CenterToolbar toolbar = (CenterToolbar) ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityMessageCenterBinding((ConstraintLayout) rootView, messageCenterRoot,
          toolbar);
    }
    // Reached only via break, so id still holds the failed lookup, e.g. R.id.toolbar when only the
    // toolbar is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
