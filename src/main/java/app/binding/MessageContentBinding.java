/*
 * Holds typed references to the children of the message_fragment_content layout: two nested
 * ConstraintLayouts, three TextViews, a ProgressBar and a WebView. inflate creates the tree and
 * passes it to bind. bind resolves the seven ids in the order written and throws on the first
 * absent one. Otherwise it returns a holder whose public final fields stay fixed for as long as
 * the tree is used.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.tesla.android.vacuum.goog.R;

/**
 * The private constructor means instances come only from bind, so every field is non-null.
 */
public final class MessageContentBinding {
  /**
   * Returned by getRoot; it is the view handed to bind, narrowed to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout contentConstraint;

  @NonNull
  public final TextView contentDesc;

  @NonNull
  public final ProgressBar contentProgressBar;

  @NonNull
  public final TextView contentTime;

  @NonNull
  public final TextView contentTitle;

  @NonNull
  public final WebView contentWebView;

  @NonNull
  public final ConstraintLayout contentWebViewConstraint;

  /**
   * Plain assignment; every check is done in bind first.
   */
  private MessageContentBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout contentConstraint, @NonNull TextView contentDesc,
      @NonNull ProgressBar contentProgressBar, @NonNull TextView contentTime,
      @NonNull TextView contentTitle, @NonNull WebView contentWebView,
      @NonNull ConstraintLayout contentWebViewConstraint) {
    this.rootView = rootView;
    this.contentConstraint = contentConstraint;
    this.contentDesc = contentDesc;
    this.contentProgressBar = contentProgressBar;
    this.contentTime = contentTime;
    this.contentTitle = contentTitle;
    this.contentWebView = contentWebView;
    this.contentWebViewConstraint = contentWebViewConstraint;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessageContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns this layout's root rather than parent, while
    // parent, if given, still supplies matching LayoutParams.
    View root = inflater.inflate(R.layout.message_fragment_content, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true, or this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessageContentBinding bind(@NonNull View rootView) {
    // Every child view is required; the first missing one is reported by its resource name.
    int id;
    // id is set before each lookup, so after a break it identifies the view that was not found;
    // later ids are not searched.
    missingId: {
      id = R.id.content_constraint;
      ConstraintLayout contentConstraint = ViewBindings.findChildViewById(rootView, id);
      if (contentConstraint == null) {
        break missingId;
      }

      id = R.id.content_desc;
      TextView contentDesc = ViewBindings.findChildViewById(rootView, id);
      if (contentDesc == null) {
        break missingId;
      }

      id = R.id.content_progressbar;
      ProgressBar contentProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (contentProgressBar == null) {
        break missingId;
      }

      id = R.id.content_time;
      TextView contentTime = ViewBindings.findChildViewById(rootView, id);
      if (contentTime == null) {
        break missingId;
      }

      id = R.id.content_title;
      TextView contentTitle = ViewBindings.findChildViewById(rootView, id);
      if (contentTitle == null) {
        break missingId;
      }

      id = R.id.content_webview;
      // The view under content_webview must be a WebView or subclass; another type throws
      // ClassCastException on this assignment.
      WebView contentWebView = ViewBindings.findChildViewById(rootView, id);
      if (contentWebView == null) {
        break missingId;
      }

      id = R.id.content_webview_constraint;
      ConstraintLayout contentWebViewConstraint = ViewBindings.findChildViewById(rootView, id);
      if (contentWebViewConstraint == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout or this cast throws ClassCastException.
      return new MessageContentBinding((ConstraintLayout) rootView, contentConstraint, contentDesc,
          contentProgressBar, contentTime, contentTitle, contentWebView, contentWebViewConstraint);
    }
    // Example: if content_desc is found but content_progressbar is not, id still holds
    // R.id.content_progressbar, and the name returned ends in id/content_progressbar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
