/*
 * Holds the views of a settings layout: a toolbar, a switch with its label, a descriptive image
 * and text, and a divider View, all under a ConstraintLayout root. inflate builds the tree and
 * hands it to bind, which finds each view by id and throws if any is absent. The no-parent
 * overload suits callers that place the root themselves. Every field is final and non-null once
 * construction succeeds.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dorrinia.android.robohome.views.controls.CenterToolbar;
import com.tesla.android.vacuum.goog.R;

import androidx.viewbinding.ViewBindings;

public final class KidsModeBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView descImage;

  @NonNull
  public final Switch kidsModeSwitch;

  @NonNull
  public final TextView descText;

  @NonNull
  public final TextView kidsModeText;

  @NonNull
  public final CenterToolbar toolbar;

  /**
   * Typed as a plain View because only its id is required, so any view class placed in the layout
   * under that id satisfies the lookup.
   */
  @NonNull
  public final View dividerView;

  private KidsModeBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView descImage,
      @NonNull Switch kidsModeSwitch, @NonNull TextView descText, @NonNull TextView kidsModeText,
      @NonNull CenterToolbar toolbar, @NonNull View dividerView) {
    this.rootView = rootView;
    this.descImage = descImage;
    this.kidsModeSwitch = kidsModeSwitch;
    this.descText = descText;
    this.kidsModeText = kidsModeText;
    this.toolbar = toolbar;
    this.dividerView = dividerView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KidsModeBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and false, so the returned tree is detached and has no layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KidsModeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_kids_mode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KidsModeBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the error names the first missing one.
    int id;
    // Lookups run image, switch, description text, label text, toolbar, then divider; a layout
    // missing only the divider fails on the last step after five successful finds.
    missingId: {
      id = R.id.image_desc;
      ImageView descImage = ViewBindings.findChildViewById(rootView, id);
      if (descImage == null) {
        break missingId;
      }

      id = R.id.switch_kids_mode;
      // findChildViewById is generic, so the assignment casts the result to Switch; a view of
      // another class under this id throws ClassCastException here rather than returning null.
      Switch kidsModeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (kidsModeSwitch == null) {
        break missingId;
      }

      id = R.id.text_desc;
      TextView descText = ViewBindings.findChildViewById(rootView, id);
      if (descText == null) {
        break missingId;
      }

      id = R.id.text_kids_mode;
      TextView kidsModeText = ViewBindings.findChildViewById(rootView, id);
      if (kidsModeText == null) {
        break missingId;
      }

      id = R.id.toolbar;
      CenterToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.view_divider;
      View dividerView = ViewBindings.findChildViewById(rootView, id);
      if (dividerView == null) {
        break missingId;
      }

      // The root cast to ConstraintLayout throws ClassCastException if the layout's top view is of
      // another class.
      return new KidsModeBinding((ConstraintLayout) rootView, descImage, kidsModeSwitch, descText,
          kidsModeText, toolbar, dividerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
