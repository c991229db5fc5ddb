/*
 * Binds a layout with an add-schedule button and a RecyclerView under a ConstraintLayout root.
 * inflate creates the tree, attaches it to parent only when asked, and passes it to bind. bind
 * checks both ids and throws a NullPointerException carrying the resource name of whichever lookup
 * failed.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.tesla.android.vacuum.goog.R;

import androidx.viewbinding.ViewBindings;

public final class ScheduleSumBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button addNewScheduleButton;

  @NonNull
  public final RecyclerView scheduleRecycler;

  private ScheduleSumBinding(@NonNull ConstraintLayout rootView, @NonNull Button addNewScheduleButton,
      @NonNull RecyclerView scheduleRecycler) {
    this.rootView = rootView;
    this.addNewScheduleButton = addNewScheduleButton;
    this.scheduleRecycler = scheduleRecycler;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScheduleSumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent for layout params but false for attaching, so it returns the
    // layout's own root, ready for the cast in bind.
    View root = inflater.inflate(R.layout.fragment_schedule_sum, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScheduleSumBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the error names the first missing one.
    int id;
    // There are two lookups; a tree without the button fails at the first step, and the recycler
    // is never looked up.
    missingId: {
      id = R.id.button_add_new_schedule;
      Button addNewScheduleButton = ViewBindings.findChildViewById(rootView, id);
      if (addNewScheduleButton == null) {
        break missingId;
      }

      id = R.id.recycler_schedule;
      RecyclerView scheduleRecycler = ViewBindings.findChildViewById(rootView, id);
      if (scheduleRecycler == null) {
        break missingId;
      }

      // Reached only when both lookups returned non-null, which matches the @NonNull contract of
      // the constructor.
      return new ScheduleSumBinding((ConstraintLayout) rootView, addNewScheduleButton,
          scheduleRecycler);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
