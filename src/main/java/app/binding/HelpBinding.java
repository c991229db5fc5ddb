/*
 * Wraps one inflated help-screen view tree: a WebView, a toolbar, a nested ConstraintLayout, and a
 * button, an image and a text whose ids mark a not-found state. The one-argument inflate delegates
 * to the three-argument one, which inflates detached, attaches on request and calls bind. bind
 * resolves the six ids in order and only then constructs the holder, so any holder that exists has
 * every field set.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dorrinia.android.robohome.views.controls.CenterToolbar;
import com.tesla.android.vacuum.goog.R;

import androidx.viewbinding.ViewBindings;

public final class HelpBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button notFoundButton;

  @NonNull
  public final ConstraintLayout helpLayout;

  @NonNull
  public final ImageView notFoundImage;

  @NonNull
  public final TextView notFoundText;

  @NonNull
  public final CenterToolbar helpToolbar;

  /**
   * The WebView is handed out as it is; this class sets no content and no settings on it.
   */
  @NonNull
  public final WebView helpWebView;

  private HelpBinding(@NonNull ConstraintLayout rootView, @NonNull Button notFoundButton,
      @NonNull ConstraintLayout helpLayout, @NonNull ImageView notFoundImage,
      @NonNull TextView notFoundText, @NonNull CenterToolbar helpToolbar,
      @NonNull WebView helpWebView) {
    this.rootView = rootView;
    this.notFoundButton = notFoundButton;
    this.helpLayout = helpLayout;
    this.notFoundImage = notFoundImage;
    this.notFoundText = notFoundText;
    this.helpToolbar = helpToolbar;
    this.helpWebView = helpWebView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HelpBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the result is not attached, so the caller places
    // getRoot into its own hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HelpBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HelpBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the error names the first missing one.
    int id;
    // The six lookups run button, nested layout, image, text, toolbar, then web view; if both the
    // image and the web view are missing, the message names iv_help_not_found.
    missingId: {
      id = R.id.btn_not_found;
      Button notFoundButton = ViewBindings.findChildViewById(rootView, id);
      if (notFoundButton == null) {
        break missingId;
      }

      id = R.id.help_constraint;
      ConstraintLayout helpLayout = ViewBindings.findChildViewById(rootView, id);
      if (helpLayout == null) {
        break missingId;
      }

      id = R.id.iv_help_not_found;
      ImageView notFoundImage = ViewBindings.findChildViewById(rootView, id);
      if (notFoundImage == null) {
        break missingId;
      }

      id = R.id.text_not_found;
      TextView notFoundText = ViewBindings.findChildViewById(rootView, id);
      if (notFoundText == null) {
        break missingId;
      }

      id = R.id.toolbar_help;
      CenterToolbar helpToolbar = ViewBindings.findChildViewById(rootView, id);
      if (helpToolbar == null) {
        break missingId;
      }

      id = R.id.webview_help;
      WebView helpWebView = ViewBindings.findChildViewById(rootView, id);
      if (helpWebView == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order. rootView and helpLayout are both
      // ConstraintLayout, so swapping them would still compile but would bind the wrong views.
      return new HelpBinding((ConstraintLayout) rootView, notFoundButton, helpLayout, notFoundImage,
          notFoundText, helpToolbar, helpWebView);
    }
    // Control only falls through to here after a break, never after a full run of successful
    // lookups.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
