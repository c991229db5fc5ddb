/*
 * Holds typed references to the children of the fragment_broadcast_message layout: a list, a
 * refresh container, two buttons and an empty-state group. inflate creates the tree and defers to
 * bind. bind resolves seven ids in the order written and throws on the first one that is absent.
 * On success it returns a holder whose public final fields never change, so a caller can keep it
 * for as long as the view tree lives.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import com.tesla.android.vacuum.goog.R;

/**
 * The only way to get an instance is bind, since the constructor is private; a holder that exists
 * has every child resolved.
 */
public final class BroadcastMessageBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout broadcastMessageEmpty;

  @NonNull
  public final Button asReadButton;

  @NonNull
  public final Button deleteButton;

  @NonNull
  public final ImageView noNewMessageIcon;

  @NonNull
  public final RecyclerView notificationRecyclerView;

  @NonNull
  public final SwipeRefreshLayout notificationSwipeRefresh;

  @NonNull
  public final TextView emptyTipText;

  /**
   * Pure assignment; the views have already been checked for presence and type by bind.
   */
  private BroadcastMessageBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout broadcastMessageEmpty, @NonNull Button asReadButton,
      @NonNull Button deleteButton, @NonNull ImageView noNewMessageIcon,
      @NonNull RecyclerView notificationRecyclerView,
      @NonNull SwipeRefreshLayout notificationSwipeRefresh, @NonNull TextView emptyTipText) {
    this.rootView = rootView;
    this.broadcastMessageEmpty = broadcastMessageEmpty;
    this.asReadButton = asReadButton;
    this.deleteButton = deleteButton;
    this.noNewMessageIcon = noNewMessageIcon;
    this.notificationRecyclerView = notificationRecyclerView;
    this.notificationSwipeRefresh = notificationSwipeRefresh;
    this.emptyTipText = emptyTipText;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BroadcastMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflater returns the root view itself, while a non-null parent
    // still supplies LayoutParams matching the parent's type.
    View root = inflater.inflate(R.layout.fragment_broadcast_message, parent, false);
    if (attachToParent) {
      // Precondition: when attachToParent is true, parent must not be null, or this throws
      // NullPointerException before bind is reached.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BroadcastMessageBinding bind(@NonNull View rootView) {
    // Every child view is required; the first missing one is reported by its resource name.
    int id;
    // id is assigned before each search, so after a break it names the view that was not found; no
    // later id is searched.
    missingId: {
      id = R.id.broadcast_message_empty;
      // The empty-state container must be a ConstraintLayout in the layout; a different ViewGroup
      // type under this id throws ClassCastException rather than being reported as missing.
      ConstraintLayout broadcastMessageEmpty = ViewBindings.findChildViewById(rootView, id);
      if (broadcastMessageEmpty == null) {
        break missingId;
      }

      id = R.id.btn_as_read_notification_message;
      Button asReadButton = ViewBindings.findChildViewById(rootView, id);
      if (asReadButton == null) {
        break missingId;
      }

      id = R.id.btn_delete_notification_message;
      Button deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.no_new_message_iv;
      ImageView noNewMessageIcon = ViewBindings.findChildViewById(rootView, id);
      if (noNewMessageIcon == null) {
        break missingId;
      }

      id = R.id.recycler_view_notification_message;
      RecyclerView notificationRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (notificationRecyclerView == null) {
        break missingId;
      }

      id = R.id.swipe_refresh_layout_notification_message;
      SwipeRefreshLayout notificationSwipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (notificationSwipeRefresh == null) {
        break missingId;
      }

      id = R.id.text_notification_message_empty_tip;
      TextView emptyTipText = ViewBindings.findChildViewById(rootView, id);
      if (emptyTipText == null) {
        break missingId;
      }

      // Requires the layout root to be a ConstraintLayout; otherwise this cast throws
      // ClassCastException.
      return new BroadcastMessageBinding((ConstraintLayout) rootView, broadcastMessageEmpty,
          asReadButton, deleteButton, noNewMessageIcon, notificationRecyclerView,
          notificationSwipeRefresh, emptyTipText);
    }
    // Example: if both buttons are found but no_new_message_iv is not, id stays at that value, the
    // message ends in id/no_new_message_iv, and the recycler and later views are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
