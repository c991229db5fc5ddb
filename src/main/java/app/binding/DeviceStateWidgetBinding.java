/*
 * Wraps the device_state_widget layout: a status image and a status text under a ConstraintLayout
 * root. inflate builds the tree and passes it to bind; bind can also wrap a tree inflated
 * elsewhere. A returned object always holds both views; otherwise bind throws with the name of the
 * first missing id.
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
 * The state icon and text of the device_state_widget layout.
 */
public final class DeviceStateWidgetBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imageStatus;

  @NonNull
  public final TextView textStatus;

  private DeviceStateWidgetBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView imageStatus, @NonNull TextView textStatus) {
    this.rootView = rootView;
    this.imageStatus = imageStatus;
    this.textStatus = textStatus;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceStateWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment; the caller places the root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceStateWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while keeping attachToRoot false lets the inflater size the root from the
    // parent without adding it; addView then runs only on request and needs a non-null parent.
    View root = inflater.inflate(R.layout.device_state_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceStateWidgetBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.image_status;
      ImageView imageStatus = ViewBindings.findChildViewById(rootView, id);
      if (imageStatus == null) {
        break missingId;
      }

      // Checked only after image_status is found, so if both are missing the error names
      // image_status.
      id = R.id.text_status;
      TextView textStatus = ViewBindings.findChildViewById(rootView, id);
      if (textStatus == null) {
        break missingId;
      }

      // If the root is not a ConstraintLayout, the cast throws ClassCastException instead of the
      // NullPointerException below.
      return new DeviceStateWidgetBinding((ConstraintLayout) rootView, imageStatus, textStatus);
    }
    // Only reached through a break, with id set to the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
