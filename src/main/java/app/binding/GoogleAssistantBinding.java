/*
 * Wraps the inflated google_assistant view tree and exposes its toolbar and shortcuts button as
 * fields. inflate builds the tree and forwards it to bind, the sole caller of the private
 * constructor, so a built instance always has both children. bind looks the children up in order
 * and stops at the first absent one.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.dorrinia.android.robohome.views.controls.CenterToolbar;
import com.tesla.android.vacuum.goog.R;

/**
 * Holds the views of R.layout.google_assistant: the title bar and the add-shortcuts button.
 */
public final class GoogleAssistantBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CenterToolbar toolbar;

  @NonNull
  public final Button buttonAddShortcuts;

  private GoogleAssistantBinding(@NonNull ConstraintLayout rootView, @NonNull CenterToolbar toolbar, @NonNull Button buttonAddShortcuts) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.buttonAddShortcuts = buttonAddShortcuts;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GoogleAssistantBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GoogleAssistantBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag keeps the returned view the layout root rather than parent; attaching is done
    // separately below so bind sees the right view.
    View root = inflater.inflate(R.layout.google_assistant, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GoogleAssistantBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported below.
    int id;
    missingId: {
      id = R.id.toolbar;
      CenterToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.button_add_shortcuts;
      Button buttonAddShortcuts = ViewBindings.findChildViewById(rootView, id);
      if (buttonAddShortcuts == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a ConstraintLayout.
      return new GoogleAssistantBinding((ConstraintLayout) rootView, toolbar, buttonAddShortcuts);
    }
    // getResourceName turns the int id into a readable name, such as one ending in
    // id/button_add_shortcuts, for the error text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
