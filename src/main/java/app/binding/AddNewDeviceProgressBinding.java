/*
 * Binds the progress step of adding a device: a progress bar and a text for its percentage.
 * inflate always takes a parent argument and passes the new root to bind. bind finds both views by
 * id and throws if either is absent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.tesla.android.vacuum.goog.R;

/**
 * Holds the views of add_new_device_progress, the binding progress step. Instances come
 * only from bind, so every field is non-null once built.
 */
public final class AddNewDeviceProgressBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView percentText;

  private AddNewDeviceProgressBinding(@NonNull ConstraintLayout rootView, @NonNull ProgressBar progressBar, @NonNull TextView percentText) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.percentText = percentText;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * The only inflate overload takes a parent, which may be null when attachToParent is false.
   */
  @NonNull
  public static AddNewDeviceProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so the returned view is this layout's root. When attaching,
    // parent must be non-null.
    View root = inflater.inflate(R.layout.add_new_device_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddNewDeviceProgressBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the error names the first missing one.
    int id;
    // The progress bar is looked up before the text, so if both are absent only progress_bar is
    // named.
    missingId: {
      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.percent_text;
      TextView percentText = ViewBindings.findChildViewById(rootView, id);
      if (percentText == null) {
        break missingId;
      }

      // The root is cast, not found by id. A root that is not a ConstraintLayout throws
      // ClassCastException.
      return new AddNewDeviceProgressBinding((ConstraintLayout) rootView, progressBar, percentText);
    }
    // For example, a missing percent_text leaves id = R.id.percent_text, and the message ends in
    // id/percent_text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
