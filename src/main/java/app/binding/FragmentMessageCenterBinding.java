/*
 * Binds the message-center fragment's layout to its single RecyclerView. inflate builds the tree,
 * optionally attaches it, and calls bind. bind checks the one required child and throws naming it
 * if it is absent. getRoot returns the outer ConstraintLayout.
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

import com.tesla.android.vacuum.goog.R;

public final class FragmentMessageCenterBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView recyclerView;

  private FragmentMessageCenterBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMessageCenterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false so that the inflated root, not parent, reaches bind.
    View root = inflater.inflate(R.layout.fragment_message_center, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMessageCenterBinding bind(@NonNull View rootView) {
      // With only one required view, a direct null check replaces the labeled-break pattern the
      // other bindings use.
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, R.id.recycler_view_message_center);
      if (recyclerView == null) {
          // Repeats the ID from the lookup so that getResourceName can put its name in the
          // message.
          int id=R.id.recycler_view_message_center;
          String missingId = rootView.getResources().getResourceName(id);
          throw new NullPointerException("Missing required view with ID: ".concat(missingId));
      }

      // The cast requires fragment_message_center's root to be a ConstraintLayout.
      return new FragmentMessageCenterBinding((ConstraintLayout) rootView, recyclerView);

  }
}
