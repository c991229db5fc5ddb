/*
 * Wraps the inflated schedule_map view tree and exposes its MapView and placeholder as fields.
 * inflate creates the tree and forwards it to bind, the sole caller of the private constructor, so
 * an instance holds both children. bind searches for the map first and throws naming the first
 * absent view.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;

import com.dorrinia.android.robohome.views.controls.map_view.MapView;
import com.tesla.android.vacuum.goog.R;

/**
 * Holds the map and the placeholder above it of the schedule_map layout.
 */
public final class ScheduleMapBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MapView mapView;

  @NonNull
  public final View placeholder;

  private ScheduleMapBinding(@NonNull ConstraintLayout rootView, @NonNull MapView mapView,
      @NonNull View placeholder) {
    this.rootView = rootView;
    this.mapView = mapView;
    this.placeholder = placeholder;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScheduleMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScheduleMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view the layout root instead of parent, which bind needs; attaching
    // happens below and throws on a null parent.
    View root = inflater.inflate(R.layout.schedule_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScheduleMapBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the error names the first missing one.
    int id;
    missingId: {
      id = R.id.map_view;
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      // This id is R.id.placeholder, distinct from placeholder_view in the smart sweep layout; a
      // missing view here produces a message ending in id/placeholder.
      id = R.id.placeholder;
      View placeholder = ViewBindings.findChildViewById(rootView, id);
      if (placeholder == null) {
        break missingId;
      }

      // ClassCastException here means the layout root is not a ConstraintLayout.
      return new ScheduleMapBinding((ConstraintLayout) rootView, mapView, placeholder);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
