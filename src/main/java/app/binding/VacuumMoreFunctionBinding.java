/*
 * Binds a widget layout with one RecyclerView under a ConstraintLayout root. inflate produces the
 * tree, attaches it when asked and calls bind, which finds the recycler or throws with the
 * recycler's resource name.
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

public final class VacuumMoreFunctionBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView moreRecyclerView;

  private VacuumMoreFunctionBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView moreRecyclerView) {
    this.rootView = rootView;
    this.moreRecyclerView = moreRecyclerView;
  }

  @NonNull
  public static VacuumMoreFunctionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false returns the widget root itself, which bind then casts to ConstraintLayout.
    View root = inflater.inflate(R.layout.widget_vacuum_more_function, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VacuumMoreFunctionBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the error names the missing one.
    int id;
    // Only one lookup, so the exception can name only widget_vacuum_more_recyclerview.
    missingId: {
      id = R.id.widget_vacuum_more_recyclerview;
      RecyclerView moreRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (moreRecyclerView == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the widget root is not a ConstraintLayout.
      return new VacuumMoreFunctionBinding((ConstraintLayout) rootView, moreRecyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
