/*
 * Inflates the contact_us_activity layout, or wraps a view tree already inflated from it, and
 * keeps its root and title bar as final fields. Both inflate methods end in bind, the only caller
 * of the private constructor, so a returned object always holds a non-null toolbar; otherwise bind
 * throws.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.dorrinia.android.robohome.views.controls.CenterToolbar;
import com.tesla.android.vacuum.goog.R;

/**
 * Holds the views of R.layout.contact_us_activity; only the title bar is looked up.
 */
public final class ContactUsActivityBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CenterToolbar toolbarContactUs;

  private ContactUsActivityBinding(@NonNull ConstraintLayout rootView, @NonNull CenterToolbar toolbarContactUs) {
    this.rootView = rootView;
    this.toolbarContactUs = toolbarContactUs;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContactUsActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing no parent and false: the root is not attached anywhere and gets no layout
    // params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContactUsActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so inflate returns the new root rather than the parent, and
    // bind receives the right view; when attachToParent is true, parent must be non-null because
    // addView is called on it.
    View root = inflater.inflate(R.layout.contact_us_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContactUsActivityBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported below.
    int id;
    missingId: {
      id = R.id.toolbar_contact_us;
      CenterToolbar toolbarContactUs = ViewBindings.findChildViewById(rootView, id);
      if (toolbarContactUs == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a ConstraintLayout.
      return new ContactUsActivityBinding((ConstraintLayout) rootView, toolbarContactUs);
    }
    // getResourceName gives the full resource name of the id that failed, so the message names
    // toolbar_contact_us by name rather than as a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
