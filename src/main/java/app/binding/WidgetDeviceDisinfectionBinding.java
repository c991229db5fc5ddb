/*
 * Binds a device disinfection widget layout to a status icon and a status text. inflate creates
 * the tree, attaches it only when asked, and calls bind. bind requires both children and throws
 * naming the first one missing.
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

public final class WidgetDeviceDisinfectionBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Both lookups use IDs ending in _sumec, so renaming them in the layout requires matching
   * changes in bind.
   */
  @NonNull
  public final ImageView statusImage;

  @NonNull
  public final TextView statusText;

  private WidgetDeviceDisinfectionBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView statusImage, @NonNull TextView statusText) {
    this.rootView = rootView;
    this.statusImage = statusImage;
    this.statusText = statusText;
  }

  @NonNull
  public static WidgetDeviceDisinfectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false so the widget's own root, not parent, is what bind receives.
    View root = inflater.inflate(R.layout.widget_device_disinfection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetDeviceDisinfectionBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.image_status_sumec;
      ImageView statusImage = ViewBindings.findChildViewById(rootView, id);
      if (statusImage == null) {
        break missingId;
      }

      id = R.id.text_status_sumec;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // The cast requires the widget layout's root to be a ConstraintLayout.
      return new WidgetDeviceDisinfectionBinding((ConstraintLayout) rootView, statusImage,
          statusText);
    }
    // If the icon is missing, the text is never looked up and image_status_sumec is the name
    // reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
