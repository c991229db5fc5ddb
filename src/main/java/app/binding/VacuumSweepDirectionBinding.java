/*
 * Maps the views of the vacuum_sweep_direction layout onto typed fields. The inflate methods build
 * the view tree and pass its root to bind. bind finds each required child by ID in a fixed order
 * and then either calls the private constructor with all four views or throws, so a holder never
 * exists with a view missing.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.tesla.android.vacuum.goog.R;

/**
 * The sweep-direction image and its Z and grid options (vacuum_sweep_direction layout).
 */
public final class VacuumSweepDirectionBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imageSweepDirection;

  @NonNull
  public final ConstraintLayout layoutModeSet;

  @NonNull
  public final TextView textDirectionZ;

  @NonNull
  public final TextView textDirectionGrid;

  private VacuumSweepDirectionBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView imageSweepDirection, @NonNull ConstraintLayout layoutModeSet, @NonNull TextView textDirectionZ, @NonNull TextView textDirectionGrid) {
    this.rootView = rootView;
    this.imageSweepDirection = imageSweepDirection;
    this.layoutModeSet = layoutModeSet;
    this.textDirectionZ = textDirectionZ;
    this.textDirectionGrid = textDirectionGrid;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VacuumSweepDirectionBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root element's layout attributes from the XML are not applied, so the
    // caller sets layout parameters when adding the root to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VacuumSweepDirectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The tree is inflated unattached and added afterwards. That way parent only supplies layout
    // parameters, and bind always receives the layout's own root. If attachToParent is true and
    // parent is null, addView fails with a NullPointerException.
    View root = inflater.inflate(R.layout.vacuum_sweep_direction, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VacuumSweepDirectionBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.image_sweep_direction;
      ImageView imageSweepDirection = ViewBindings.findChildViewById(rootView, id);
      if (imageSweepDirection == null) {
        break missingId;
      }

      id = R.id.layout_mode_set;
      ConstraintLayout layoutModeSet = ViewBindings.findChildViewById(rootView, id);
      if (layoutModeSet == null) {
        break missingId;
      }

      id = R.id.text_direction_z;
      TextView textDirectionZ = ViewBindings.findChildViewById(rootView, id);
      if (textDirectionZ == null) {
        break missingId;
      }

      id = R.id.text_direction_grid;
      TextView textDirectionGrid = ViewBindings.findChildViewById(rootView, id);
      if (textDirectionGrid == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a ConstraintLayout; any other root type
      // throws a ClassCastException here.
      return new VacuumSweepDirectionBinding((ConstraintLayout) rootView, imageSweepDirection, layoutModeSet, textDirectionZ, textDirectionGrid);
    }
    // The numeric ID is turned into its resource name so the error message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
