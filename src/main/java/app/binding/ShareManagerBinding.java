/*
 * Binds a layout holding a RecyclerView, a nested ConstraintLayout and an image whose id marks an
 * empty state, all under a ConstraintLayout root. bind looks up the three views in order and wraps
 * them with the root; a missing one ends in a NullPointerException carrying its resource name.
 * This class does not switch the image or the list between visible and hidden.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.tesla.android.vacuum.goog.R;

import androidx.viewbinding.ViewBindings;

public final class ShareManagerBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView shareManagerRecycler;

  /**
   * Separate from rootView: the holder keeps both, returning the root through getRoot and exposing
   * this nested layout as a field.
   */
  @NonNull
  public final ConstraintLayout shareManagerLayout;

  @NonNull
  public final ImageView shareManagerEmptyImage;

  private ShareManagerBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView shareManagerRecycler, @NonNull ConstraintLayout shareManagerLayout,
      @NonNull ImageView shareManagerEmptyImage) {
    this.rootView = rootView;
    this.shareManagerRecycler = shareManagerRecycler;
    this.shareManagerLayout = shareManagerLayout;
    this.shareManagerEmptyImage = shareManagerEmptyImage;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShareManagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_share_manager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShareManagerBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the error names the first missing one.
    int id;
    // Lookup order is recycler, nested layout, then image; with the recycler and the image both
    // absent, the exception names recycler_view_share_manager.
    missingId: {
      id = R.id.recycler_view_share_manager;
      RecyclerView shareManagerRecycler = ViewBindings.findChildViewById(rootView, id);
      if (shareManagerRecycler == null) {
        break missingId;
      }

      id = R.id.share_manager_constraint;
      ConstraintLayout shareManagerLayout = ViewBindings.findChildViewById(rootView, id);
      if (shareManagerLayout == null) {
        break missingId;
      }

      id = R.id.share_manager_empty_iv;
      ImageView shareManagerEmptyImage = ViewBindings.findChildViewById(rootView, id);
      if (shareManagerEmptyImage == null) {
        break missingId;
      }

      // Both ConstraintLayout arguments share a type, so their order here must match the
      // constructor for the fields to hold the right views.
      return new ShareManagerBinding((ConstraintLayout) rootView, shareManagerRecycler,
          shareManagerLayout, shareManagerEmptyImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
