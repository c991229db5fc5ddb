/*
 * Wraps the inflated load_map view tree and exposes two TextViews and a RecyclerView as fields.
 * inflate creates the tree and hands it to bind, the sole caller of the private constructor, so a
 * built instance has all three children. bind checks them in a fixed order and throws on the first
 * missing one.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBindings;

import com.tesla.android.vacuum.goog.R;

/**
 * Holds the views of the load_map layout: the count of saved maps,
     the list and the text shown\nwhen it is empty.
 */
public final class LoadMapBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView countText;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final RecyclerView recyclerView;

  private LoadMapBinding(@NonNull ConstraintLayout rootView, @NonNull TextView countText,
      @NonNull TextView emptyText, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.countText = countText;
    this.emptyText = emptyText;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoadMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoadMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With false, inflate returns the layout root instead of parent, which bind needs; parent only
    // lends layout params here.
    View root = inflater.inflate(R.layout.load_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoadMapBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the error names the first missing one.
    int id;
    // If count_text and empty_text are found but recycler_view is missing, id is
    // R.id.recycler_view at the break, and the message ends in id/recycler_view.
    missingId: {
      id = R.id.count_text;
      TextView countText = ViewBindings.findChildViewById(rootView, id);
      if (countText == null) {
        break missingId;
      }

      id = R.id.empty_text;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a ConstraintLayout.
      return new LoadMapBinding((ConstraintLayout) rootView, countText, emptyText, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message is the fixed prefix plus the package:type/entry resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
