/*
 * Gives typed access to the code field and the two buttons of the fragment_activate_email layout.
 * Either inflate overload builds the tree and passes its root to bind. bind fetches the three
 * views by id in a fixed order and wraps them with the root in a new binding, or throws naming the
 * first id it could not find. A binding holds no other state than the references taken at bind
 * time.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.tesla.android.vacuum.goog.R;

/**
 * Holds the views of R.layout.fragment_activate_email: the code field, the activate button and
 * the resend button.
 */
public final class FragmentActivateEmailBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText fragmentActivateEmailEdit;

  @NonNull
  public final Button fragmentActivateEmailBtn;

  @NonNull
  public final Button fragmentActivateEmailResendBtn;

  /**
   * Reached only through bind, so every field is non-null once the object exists.
   */
  private FragmentActivateEmailBinding(@NonNull ConstraintLayout rootView, @NonNull EditText fragmentActivateEmailEdit, @NonNull Button fragmentActivateEmailBtn, @NonNull Button fragmentActivateEmailResendBtn) {
    this.rootView = rootView;
    this.fragmentActivateEmailEdit = fragmentActivateEmailEdit;
    this.fragmentActivateEmailBtn = fragmentActivateEmailBtn;
    this.fragmentActivateEmailResendBtn = fragmentActivateEmailResendBtn;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentActivateEmailBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflate: with no parent, the root is built without any container's layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentActivateEmailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_activate_email, parent, false);
    // addView runs after inflation, so a null parent with attachToParent true ends in
    // NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentActivateEmailBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported below.
    int id;
    missingId: {
      id = R.id.fragment_activate_email_edit;
      EditText fragmentActivateEmailEdit = ViewBindings.findChildViewById(rootView, id);
      if (fragmentActivateEmailEdit == null) {
        break missingId;
      }

      id = R.id.fragment_activate_email_btn;
      Button fragmentActivateEmailBtn = ViewBindings.findChildViewById(rootView, id);
      if (fragmentActivateEmailBtn == null) {
        break missingId;
      }

      id = R.id.fragment_activate_email_resend_btn;
      Button fragmentActivateEmailResendBtn = ViewBindings.findChildViewById(rootView, id);
      if (fragmentActivateEmailResendBtn == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ConstraintLayout; any other root type throws
      // ClassCastException here.
      return new FragmentActivateEmailBinding((ConstraintLayout) rootView, fragmentActivateEmailEdit, fragmentActivateEmailBtn, fragmentActivateEmailResendBtn);
    }
    // Reached only by a break, with id still holding the lookup that failed, e.g.
    // fragment_activate_email_btn if the edit field was found but that button was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
