/*
 * Binds a layout whose only required child is a RecyclerView, kept together with its
 * ConstraintLayout root. inflate and bind follow the pattern of the other bindings here: a
 * detached inflate, an optional addView, then one checked lookup that either builds the holder or
 * throws.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.tesla.android.vacuum.goog.R;

import androidx.viewbinding.ViewBindings;

public final class ShareDeviceBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView shareDeviceRecycler;

  private ShareDeviceBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView shareDeviceRecycler) {
    this.rootView = rootView;
    this.shareDeviceRecycler = shareDeviceRecycler;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShareDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching, so the returned view is the layout root that bind
    // casts.
    View root = inflater.inflate(R.layout.fragment_share_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShareDeviceBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the error names the missing one.
    int id;
    // With a single lookup, id always holds the recycler id when the break is taken.
    missingId: {
      id = R.id.recycler_view_share_device;
      RecyclerView shareDeviceRecycler = ViewBindings.findChildViewById(rootView, id);
      if (shareDeviceRecycler == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout.
      return new ShareDeviceBinding((ConstraintLayout) rootView, shareDeviceRecycler);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
