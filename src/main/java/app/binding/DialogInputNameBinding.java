/*
 * Wraps the dialog_input_name layout, whose only looked-up view is the name EditText. inflate
 * builds the tree and passes the root to bind; bind returns a binding or throws if input_name is
 * absent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.tesla.android.vacuum.goog.R;

/**
 * The name field of the dialog_input_name layout.
 */
public final class DialogInputNameBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText inputName;

  private DialogInputNameBinding(@NonNull ConstraintLayout rootView, @NonNull EditText inputName) {
    this.rootView = rootView;
    this.inputName = inputName;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInputNameBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment; the caller places the root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogInputNameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Stays detached while inflating, so bind gets the new root; addView follows only when asked,
    // and then parent must be non-null.
    View root = inflater.inflate(R.layout.dialog_input_name, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInputNameBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.input_name;
      EditText inputName = ViewBindings.findChildViewById(rootView, id);
      if (inputName == null) {
        break missingId;
      }

      // Throws ClassCastException if the root of dialog_input_name is not a ConstraintLayout.
      return new DialogInputNameBinding((ConstraintLayout) rootView, inputName);
    }
    // Here id is always R.id.input_name, the only view looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
