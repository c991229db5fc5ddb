/*
 * Gives typed access to the account screen's title bar and list once its layout is inflated or
 * bound. The inflate overloads produce the root view and pass it to bind. bind is the one place
 * where views are checked and the binding is constructed.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.dorrinia.android.robohome.views.controls.CenterToolbar;
import com.tesla.android.vacuum.goog.R;

/**
 * Holds the views of R.layout.activity_account: the title bar and the list of account rows.
 */
public final class ActivityAccountBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CenterToolbar accountNavToolbar;

  @NonNull
  public final RecyclerView accountRecycleView;

  private ActivityAccountBinding(@NonNull ConstraintLayout rootView, @NonNull CenterToolbar accountNavToolbar, @NonNull RecyclerView accountRecycleView) {
    this.rootView = rootView;
    this.accountNavToolbar = accountNavToolbar;
    this.accountRecycleView = accountRecycleView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAccountBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is not attached and gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied with addView after inflating, never by inflate itself, so inflate
    // always returns the layout root that bind expects.
    View root = inflater.inflate(R.layout.activity_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAccountBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported below.
    int id;
    missingId: {
      id = R.id.account_nav_toolbar;
      CenterToolbar accountNavToolbar = ViewBindings.findChildViewById(rootView, id);
      if (accountNavToolbar == null) {
        break missingId;
      }

      id = R.id.account_recycle_view;
      RecyclerView accountRecycleView = ViewBindings.findChildViewById(rootView, id);
      if (accountRecycleView == null) {
        break missingId;
      }

      // Because the root is cast here, the layout's top view must be a ConstraintLayout.
      return new ActivityAccountBinding((ConstraintLayout) rootView, accountNavToolbar, accountRecycleView);
    }
    // This line is reached only through break, so id names the child that was not found.
    // getResourceName turns it into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
