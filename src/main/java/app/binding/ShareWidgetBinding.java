/*
 * Binds the share_widget layout to final, typed fields. inflate builds the layout, adds it to a
 * parent on request, and passes the root to bind. bind checks five child IDs in a fixed order. It
 * either builds the binding with all of them or throws, naming the first ID it did not find.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;

import com.tesla.android.vacuum.goog.R;

/**
 * Holds the views of the share_widget layout: the domestic share buttons and the system share
 * entry, each looked up once by ID.
 */
public final class ShareWidgetBinding {
  /**
   * Root of the bound tree, exposed only through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * bind requires both constraint containers, so removing either one from the layout makes bind
   * throw.
   */
  @NonNull
  public final ConstraintLayout googleShareConstraint;

  @NonNull
  public final ImageView momentsButton;

  @NonNull
  public final ImageView wechatButton;

  @NonNull
  public final ImageView weiboButton;

  @NonNull
  public final ConstraintLayout zhShareConstraint;

  /**
   * Private; bind is the only caller and passes only views it found.
   */
  private ShareWidgetBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout googleShareConstraint, @NonNull ImageView momentsButton,
      @NonNull ImageView wechatButton, @NonNull ImageView weiboButton,
      @NonNull ConstraintLayout zhShareConstraint) {
    this.rootView = rootView;
    this.googleShareConstraint = googleShareConstraint;
    this.momentsButton = momentsButton;
    this.wechatButton = wechatButton;
    this.weiboButton = weiboButton;
    this.zhShareConstraint = zhShareConstraint;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShareWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, root layout_ attributes are not applied and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShareWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated detached, so parent only supplies layout params; it is added after.
    View root = inflater.inflate(R.layout.share_widget, parent, false);
    // parent must be non-null here, because it is dereferenced with no check when attachToParent
    // is true.
    if (attachToParent) {
      parent.addView(root);
    }
    // If bind throws, a root attached just above stays in parent.
    return bind(root);
  }

  @NonNull
  public static ShareWidgetBinding bind(@NonNull View rootView) {
    // After a break, id still holds the first required view found missing.
    int id;
    missingId: {
      // Lookups run in this order. For example, if both google_share_constraint and moments_button
      // are absent, the message names only google_share_constraint.
      id = R.id.google_share_constraint;
      ConstraintLayout googleShareConstraint = ViewBindings.findChildViewById(rootView, id);
      if (googleShareConstraint == null) {
        break missingId;
      }

      id = R.id.moments_button;
      ImageView momentsButton = ViewBindings.findChildViewById(rootView, id);
      if (momentsButton == null) {
        break missingId;
      }

      id = R.id.wechat_button;
      ImageView wechatButton = ViewBindings.findChildViewById(rootView, id);
      if (wechatButton == null) {
        break missingId;
      }

      id = R.id.weibo_button;
      ImageView weiboButton = ViewBindings.findChildViewById(rootView, id);
      if (weiboButton == null) {
        break missingId;
      }

      id = R.id.zh_share_constraint;
      ConstraintLayout zhShareConstraint = ViewBindings.findChildViewById(rootView, id);
      if (zhShareConstraint == null) {
        break missingId;
      }

      // The root itself must be a ConstraintLayout for this cast to succeed.
      return new ShareWidgetBinding((ConstraintLayout) rootView, googleShareConstraint,
          momentsButton, wechatButton, weiboButton, zhShareConstraint);
    }
    // id now holds the ID whose lookup returned null. getResourceName maps it to a readable
    // package:id/name for the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
