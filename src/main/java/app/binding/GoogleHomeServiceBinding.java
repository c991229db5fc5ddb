/*
 * Binds a settings layout: a CenterToolbar, a switch and its label inside their own
 * ConstraintLayout, and a description text, all under a ConstraintLayout root. Both inflate
 * overloads lead to bind, which looks up the five views in order and constructs the holder only
 * once each one is found. The views are exposed as final public fields, and the root is returned
 * by getRoot.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dorrinia.android.robohome.views.controls.CenterToolbar;
import com.tesla.android.vacuum.goog.R;

import androidx.viewbinding.ViewBindings;

public final class GoogleHomeServiceBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A second ConstraintLayout nested inside the root and distinct from rootView; the holder keeps
   * both.
   */
  @NonNull
  public final ConstraintLayout switchLayout;

  @NonNull
  public final Switch googleHomeSwitch;

  @NonNull
  public final TextView descriptionText;

  @NonNull
  public final TextView googleHomeText;

  @NonNull
  public final CenterToolbar toolbar;

  private GoogleHomeServiceBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout switchLayout, @NonNull Switch googleHomeSwitch,
      @NonNull TextView descriptionText, @NonNull TextView googleHomeText,
      @NonNull CenterToolbar toolbar) {
    this.rootView = rootView;
    this.switchLayout = switchLayout;
    this.googleHomeSwitch = googleHomeSwitch;
    this.descriptionText = descriptionText;
    this.googleHomeText = googleHomeText;
    this.toolbar = toolbar;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GoogleHomeServiceBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for no parent and no attaching, so the view comes back detached and addView is
    // never reached with the null parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GoogleHomeServiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_google_home_service, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GoogleHomeServiceBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the error names the first missing one.
    int id;
    // Five lookups run in this order; the first one that returns null decides which id the
    // exception names, so a tree with only the toolbar absent fails on the last step.
    missingId: {
      id = R.id.layout_switch;
      ConstraintLayout switchLayout = ViewBindings.findChildViewById(rootView, id);
      if (switchLayout == null) {
        break missingId;
      }

      id = R.id.switch_google_home;
      Switch googleHomeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (googleHomeSwitch == null) {
        break missingId;
      }

      id = R.id.text_description;
      TextView descriptionText = ViewBindings.findChildViewById(rootView, id);
      if (descriptionText == null) {
        break missingId;
      }

      id = R.id.text_google_home;
      TextView googleHomeText = ViewBindings.findChildViewById(rootView, id);
      if (googleHomeText == null) {
        break missingId;
      }

      // The id name toolbar also appears in the layout bound by KidsModeBinding; the lookup is
      // scoped to rootView, so it matches only this tree's toolbar.
      id = R.id.toolbar;
      CenterToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new GoogleHomeServiceBinding((ConstraintLayout) rootView, switchLayout,
          googleHomeSwitch, descriptionText, googleHomeText, toolbar);
    }
    // Every id passed here comes from R, so it names a resource that exists, and getResourceName
    // returns its name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
