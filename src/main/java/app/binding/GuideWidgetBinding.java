/*
 * Binds the guide widget layout, a ConstraintLayout holding two buttons, a WebView and a
 * LinearLayout, to typed fields. inflate creates widget_guide and passes its root to bind, which
 * checks the four ids in order and throws a NullPointerException naming the first absent one.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.tesla.android.vacuum.goog.R;

import androidx.viewbinding.ViewBindings;

public final class GuideWidgetBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button okButton;

  @NonNull
  public final Button startButton;

  @NonNull
  public final WebView guideWebView;

  @NonNull
  public final LinearLayout guideLayout;

  /**
   * Stores references unchecked; only bind calls it.
   */
  private GuideWidgetBinding(@NonNull ConstraintLayout rootView, @NonNull Button okButton,
      @NonNull Button startButton, @NonNull WebView guideWebView,
      @NonNull LinearLayout guideLayout) {
    this.rootView = rootView;
    this.okButton = okButton;
    this.startButton = startButton;
    this.guideWebView = guideWebView;
    this.guideLayout = guideLayout;
  }

  @NonNull
  public static GuideWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching happens below when asked, and a true flag
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.widget_guide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GuideWidgetBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // id is set before each lookup, so after a break it names the failing view. If
      // guide_guide_webview is absent, both buttons are found and guide_linear is never searched.
      id = R.id.btn_guide_ok;
      Button okButton = ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
        break missingId;
      }

      id = R.id.btn_guide_start;
      Button startButton = ViewBindings.findChildViewById(rootView, id);
      if (startButton == null) {
        break missingId;
      }

      id = R.id.guide_guide_webview;
      WebView guideWebView = ViewBindings.findChildViewById(rootView, id);
      if (guideWebView == null) {
        break missingId;
      }

      id = R.id.guide_linear;
      LinearLayout guideLayout = ViewBindings.findChildViewById(rootView, id);
      if (guideLayout == null) {
        break missingId;
      }

      // The root is cast only here, after all four lookups, so a root that is not a
      // ConstraintLayout throws ClassCastException at this point.
      return new GuideWidgetBinding((ConstraintLayout) rootView, okButton, startButton,
          guideWebView, guideLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
