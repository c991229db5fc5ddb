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
 * Holds the views of R.layout.fragment_lante_to: random share: its settings rows, the exit button and the empty view.
 */
public final class FragmentLanteToBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView emptyView;

  @NonNull
  public final ConstraintLayout contentView;

  @NonNull
  public final ConstraintLayout authorityLayout;

  @NonNull
  public final TextView permissionText;

  @NonNull
  public final ConstraintLayout userLimitLayout;

  @NonNull
  public final TextView userLimitText;

  @NonNull
  public final ConstraintLayout startTimeLayout;

  @NonNull
  public final TextView startTimeText;

  @NonNull
  public final ConstraintLayout endTimeLayout;

  @NonNull
  public final TextView endTimeText;

  @NonNull
  public final ConstraintLayout allowTimeLayout;

  @NonNull
  public final TextView allowTimeText;

  @NonNull
  public final Button exitShareButton;

  private FragmentLanteToBinding(@NonNull ConstraintLayout rootView, @NonNull TextView emptyView, @NonNull ConstraintLayout contentView, @NonNull ConstraintLayout authorityLayout, @NonNull TextView permissionText, @NonNull ConstraintLayout userLimitLayout, @NonNull TextView userLimitText, @NonNull ConstraintLayout startTimeLayout, @NonNull TextView startTimeText, @NonNull ConstraintLayout endTimeLayout, @NonNull TextView endTimeText, @NonNull ConstraintLayout allowTimeLayout, @NonNull TextView allowTimeText, @NonNull Button exitShareButton) {
    this.rootView = rootView;
    this.emptyView = emptyView;
    this.contentView = contentView;
    this.authorityLayout = authorityLayout;
    this.permissionText = permissionText;
    this.userLimitLayout = userLimitLayout;
    this.userLimitText = userLimitText;
    this.startTimeLayout = startTimeLayout;
    this.startTimeText = startTimeText;
    this.endTimeLayout = endTimeLayout;
    this.endTimeText = endTimeText;
    this.allowTimeLayout = allowTimeLayout;
    this.allowTimeText = allowTimeText;
    this.exitShareButton = exitShareButton;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLanteToBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLanteToBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_lante_to, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLanteToBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported below.
    int id;
    missingId: {
      id = R.id.empty_view;
      TextView emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.content_view;
      ConstraintLayout contentView = ViewBindings.findChildViewById(rootView, id);
      if (contentView == null) {
        break missingId;
      }

      id = R.id.fragment_random_share_authority_constraint;
      ConstraintLayout authorityLayout = ViewBindings.findChildViewById(rootView, id);
      if (authorityLayout == null) {
        break missingId;
      }

      id = R.id.permission_text;
      TextView permissionText = ViewBindings.findChildViewById(rootView, id);
      if (permissionText == null) {
        break missingId;
      }

      id = R.id.fragment_random_share_user_limit_constraint;
      ConstraintLayout userLimitLayout = ViewBindings.findChildViewById(rootView, id);
      if (userLimitLayout == null) {
        break missingId;
      }

      id = R.id.user_limit_text;
      TextView userLimitText = ViewBindings.findChildViewById(rootView, id);
      if (userLimitText == null) {
        break missingId;
      }

      id = R.id.fragment_random_share_start_time_constraint;
      ConstraintLayout startTimeLayout = ViewBindings.findChildViewById(rootView, id);
      if (startTimeLayout == null) {
        break missingId;
      }

      id = R.id.start_time_text;
      TextView startTimeText = ViewBindings.findChildViewById(rootView, id);
      if (startTimeText == null) {
        break missingId;
      }

      id = R.id.fragment_random_share_end_time_constraint;
      ConstraintLayout endTimeLayout = ViewBindings.findChildViewById(rootView, id);
      if (endTimeLayout == null) {
        break missingId;
      }

      id = R.id.end_time_text;
      TextView endTimeText = ViewBindings.findChildViewById(rootView, id);
      if (endTimeText == null) {
        break missingId;
      }

      id = R.id.fragment_random_share_allow_time_constraint;
      ConstraintLayout allowTimeLayout = ViewBindings.findChildViewById(rootView, id);
      if (allowTimeLayout == null) {
        break missingId;
      }

      id = R.id.allow_time_text;
      TextView allowTimeText = ViewBindings.findChildViewById(rootView, id);
      if (allowTimeText == null) {
        break missingId;
      }

      id = R.id.random_share_exit_share_btn;
      Button exitShareButton = ViewBindings.findChildViewById(rootView, id);
      if (exitShareButton == null) {
        break missingId;
      }

      return new FragmentLanteToBinding((ConstraintLayout) rootView, emptyView, contentView, authorityLayout, permissionText, userLimitLayout, userLimitText, startTimeLayout, startTimeText, endTimeLayout, endTimeText, allowTimeLayout, allowTimeText, exitShareButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
