/*
 * Binds the load map screen, which is a toolbar above a fragment container view. inflate produces
 * the root and bind resolves the two children by id. A missing child ends in an exception instead
 * of a binding with a null field.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;

import androidx.viewbinding.ViewBindings;

import com.dorrinia.android.robohome.views.controls.CenterToolbar;
import com.tesla.android.vacuum.goog.R;

/**
 * Holds the toolbar and the fragment container of the activity_load_map layout.
 */
public final class ActivityLoadMapBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FragmentContainerView fragmentContainerLoadMap;

  @NonNull
  public final CenterToolbar toolbar;

  private ActivityLoadMapBinding(@NonNull ConstraintLayout rootView,
      @NonNull FragmentContainerView fragmentContainerLoadMap, @NonNull CenterToolbar toolbar) {
    this.rootView = rootView;
    this.fragmentContainerLoadMap = fragmentContainerLoadMap;
    this.toolbar = toolbar;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoadMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoadMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view as the layout root. Attaching happens on the next line and
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_load_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoadMapBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the error names the first missing one.
    int id;
    // The container is looked up before the toolbar, so when both are absent only
    // fragment_container_load_map is reported.
    missingId: {
      id = R.id.fragment_container_load_map;
      // A view with this id that is not a FragmentContainerView throws ClassCastException on
      // assignment rather than taking the break.
      FragmentContainerView fragmentContainerLoadMap = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainerLoadMap == null) {
        break missingId;
      }

      id = R.id.toolbar;
      CenterToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast, not looked up. A root of any other type throws ClassCastException here.
      return new ActivityLoadMapBinding((ConstraintLayout) rootView, fragmentContainerLoadMap,
          toolbar);
    }
    // For example, if only the toolbar is absent, id is R.id.toolbar at the break, and the message
    // ends in id/toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
