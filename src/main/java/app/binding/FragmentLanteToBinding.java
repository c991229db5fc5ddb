/*
 * Gives typed access to the thirteen required views of fragment_lante_to: a content container,
 * five value texts, an exit button, an empty-state text and five row containers. inflate builds
 * the view tree and passes the root to bind. bind searches for each view by id in field order and
 * throws at the first one absent, naming it. Only when all thirteen are found does bind build the
 * binding, so every public field is non-null for its lifetime.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;

import com.tesla.android.vacuum.goog.R;

/**
 * Holds the views of fragment_lante_to (the random share settings). The five row layouts and the
 * stop button are looked up by the ids LanteToFragment's click handler compares.
 */
public final class FragmentLanteToBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout contentView;

  @NonNull
  public final TextView permissionText;

  @NonNull
  public final TextView userLimitText;

  @NonNull
  public final TextView allowTimeText;

  @NonNull
  public final TextView startTimeText;

  @NonNull
  public final TextView endTimeText;

  /**
   * Bound from random_share_exit_share_btn, not an id named after the field.
   */
  @NonNull
  public final Button exitShareButton;

  /**
   * A TextView bound from empty_view and looked up alongside contentView; both are required for
   * bind to succeed.
   */
  @NonNull
  public final TextView emptyView;

  /**
   * Bound from fragment_random_share_authority_constraint; the row fields drop that prefix, so
   * search by id name, not field name, when editing the layout.
   */
  @NonNull
  public final ConstraintLayout authorityLayout;

  @NonNull
  public final ConstraintLayout userLimitLayout;

  @NonNull
  public final ConstraintLayout startTimeLayout;

  @NonNull
  public final ConstraintLayout endTimeLayout;

  @NonNull
  public final ConstraintLayout allowTimeLayout;

  /**
   * Parameter order mirrors the lookup order in bind; the five TextViews and five
   * ConstraintLayouts can be swapped without a compile error.
   */
  private FragmentLanteToBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout contentView,
      @NonNull TextView permissionText,
      @NonNull TextView userLimitText,
      @NonNull TextView allowTimeText,
      @NonNull TextView startTimeText,
      @NonNull TextView endTimeText,
      @NonNull Button exitShareButton,
      @NonNull TextView emptyView,
      @NonNull ConstraintLayout authorityLayout,
      @NonNull ConstraintLayout userLimitLayout,
      @NonNull ConstraintLayout startTimeLayout,
      @NonNull ConstraintLayout endTimeLayout,
      @NonNull ConstraintLayout allowTimeLayout) {
    this.rootView = rootView;
    this.contentView = contentView;
    this.permissionText = permissionText;
    this.userLimitText = userLimitText;
    this.allowTimeText = allowTimeText;
    this.startTimeText = startTimeText;
    this.endTimeText = endTimeText;
    this.exitShareButton = exitShareButton;
    this.emptyView = emptyView;
    this.authorityLayout = authorityLayout;
    this.userLimitLayout = userLimitLayout;
    this.startTimeLayout = startTimeLayout;
    this.endTimeLayout = endTimeLayout;
    this.allowTimeLayout = allowTimeLayout;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLanteToBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root is inflated detached and gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLanteToBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by addView after inflation, which requires a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_lante_to, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLanteToBinding bind(@NonNull View rootView) {
    // Every view is required; the first missing one is reported by its resource name.
    int id;
    // Worked case: if the first seven lookups succeed and empty_view is absent, the block exits at
    // the eighth lookup, the five row containers are never searched, and the message names
    // empty_view.
    missingId: {
      id = R.id.content_view;
      ConstraintLayout contentView = ViewBindings.findChildViewById(rootView, id);
      if (contentView == null) {
        break missingId;
      }

      id = R.id.permission_text;
      TextView permissionText = ViewBindings.findChildViewById(rootView, id);
      if (permissionText == null) {
        break missingId;
      }

      id = R.id.user_limit_text;
      TextView userLimitText = ViewBindings.findChildViewById(rootView, id);
      if (userLimitText == null) {
        break missingId;
      }

      id = R.id.allow_time_text;
      TextView allowTimeText = ViewBindings.findChildViewById(rootView, id);
      if (allowTimeText == null) {
        break missingId;
      }

      id = R.id.start_time_text;
      TextView startTimeText = ViewBindings.findChildViewById(rootView, id);
      if (startTimeText == null) {
        break missingId;
      }

      id = R.id.end_time_text;
      TextView endTimeText = ViewBindings.findChildViewById(rootView, id);
      if (endTimeText == null) {
        break missingId;
      }

      id = R.id.random_share_exit_share_btn;
      // The declared Button type is inferred into findChildViewById; a non-Button view under this
      // id throws ClassCastException rather than the missing-view error.
      Button exitShareButton = ViewBindings.findChildViewById(rootView, id);
      if (exitShareButton == null) {
        break missingId;
      }

      id = R.id.empty_view;
      TextView emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.fragment_random_share_authority_constraint;
      ConstraintLayout authorityLayout = ViewBindings.findChildViewById(rootView, id);
      if (authorityLayout == null) {
        break missingId;
      }

      id = R.id.fragment_random_share_user_limit_constraint;
      ConstraintLayout userLimitLayout = ViewBindings.findChildViewById(rootView, id);
      if (userLimitLayout == null) {
        break missingId;
      }

      id = R.id.fragment_random_share_start_time_constraint;
      ConstraintLayout startTimeLayout = ViewBindings.findChildViewById(rootView, id);
      if (startTimeLayout == null) {
        break missingId;
      }

      id = R.id.fragment_random_share_end_time_constraint;
      ConstraintLayout endTimeLayout = ViewBindings.findChildViewById(rootView, id);
      if (endTimeLayout == null) {
        break missingId;
      }

      id = R.id.fragment_random_share_allow_time_constraint;
      ConstraintLayout allowTimeLayout = ViewBindings.findChildViewById(rootView, id);
      if (allowTimeLayout == null) {
        break missingId;
      }

      // Reached only when every lookup returned non-null; the root is cast rather than looked up,
      // and must be a ConstraintLayout.
      return new FragmentLanteToBinding((ConstraintLayout) rootView, contentView, permissionText,
          userLimitText, allowTimeText, startTimeText, endTimeText, exitShareButton, emptyView,
          authorityLayout, userLimitLayout, startTimeLayout, endTimeLayout, allowTimeLayout);
    }
    // The int id is turned back into its resource name so the message reads as an id, not a
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
