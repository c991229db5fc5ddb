/*
 * Inflates or binds the about screen layout and keeps its three required children, plus the root,
 * as final fields so callers reach them without lookups. Both inflate overloads end in bind, which
 * checks each child id and fails with the resource name of the first one that is absent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.dorrinia.android.robohome.views.controls.CenterToolbar;
import com.tesla.android.vacuum.goog.R;

/**
 * Holds the views of R.layout.about_activity: the title bar and the two text lines.
 */
public final class AboutActivityBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CenterToolbar toolbarAbout;

  @NonNull
  public final TextView textAppVersion;

  @NonNull
  public final TextView textTechnicalSupport;

  /**
   * Only bind calls this, after every child has been found, so no field is ever null.
   */
  private AboutActivityBinding(@NonNull ConstraintLayout rootView, @NonNull CenterToolbar toolbarAbout, @NonNull TextView textAppVersion, @NonNull TextView textTechnicalSupport) {
    this.rootView = rootView;
    this.toolbarAbout = toolbarAbout;
    this.textAppVersion = textAppVersion;
    this.textTechnicalSupport = textTechnicalSupport;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AboutActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AboutActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the layout's own root, which bind needs. A given
    // parent still supplies layout params, and attaching is then done by hand.
    View root = inflater.inflate(R.layout.about_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AboutActivityBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported below.
    int id;
    missingId: {
      id = R.id.toolbar_about;
      CenterToolbar toolbarAbout = ViewBindings.findChildViewById(rootView, id);
      if (toolbarAbout == null) {
        break missingId;
      }

      id = R.id.text_app_version;
      TextView textAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (textAppVersion == null) {
        break missingId;
      }

      id = R.id.text_technical_support;
      TextView textTechnicalSupport = ViewBindings.findChildViewById(rootView, id);
      if (textTechnicalSupport == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; any other root type fails this cast.
      return new AboutActivityBinding((ConstraintLayout) rootView, toolbarAbout, textAppVersion, textTechnicalSupport);
    }
    // id still holds the id that was being looked up when the block was left.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
