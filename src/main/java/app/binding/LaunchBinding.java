/*
 * Wraps the inflated launch layout root without looking up any child. inflate builds the tree and
 * passes it to bind, which only checks for null and casts.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tesla.android.vacuum.goog.R;

/**
 * Holds the launch screen layout, which has no child the code reads.
 */
public final class LaunchBinding {
  @NonNull
  private final ConstraintLayout rootView;

  private LaunchBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LaunchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LaunchBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // false returns the layout root itself rather than parent; attaching happens below and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.launch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LaunchBinding bind(@NonNull View rootView) {
    // @NonNull is not enforced at runtime, so this explicit check throws before the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    return new LaunchBinding((ConstraintLayout) rootView);
  }
}
