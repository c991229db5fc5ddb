/*
 * Binds the views of the check-device-state layout into one holder: a next button, an image and
 * two text views under a ConstraintLayout root. inflate builds the view tree and hands it to bind,
 * which looks up each child by id and builds the holder only after all four are found; otherwise
 * it throws. Callers then read the views from final public fields instead of repeating lookups.
 * The root must be a ConstraintLayout, because bind casts it before it constructs the holder.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.tesla.android.vacuum.goog.R;

import androidx.viewbinding.ViewBindings;

public final class AddNewDeviceCheckDeviceStateBinding {
  /**
   * Kept private; callers reach it through getRoot, the view they place into a fragment or a
   * parent container.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button nextButton;

  @NonNull
  public final ImageView checkDeviceStateImage;

  @NonNull
  public final TextView deviceStateCheckText;

  @NonNull
  public final TextView ledNotFlashingText;

  /**
   * Private, so instances come only from bind, which has already checked that every argument is
   * non-null.
   */
  private AddNewDeviceCheckDeviceStateBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button nextButton, @NonNull ImageView checkDeviceStateImage,
      @NonNull TextView deviceStateCheckText, @NonNull TextView ledNotFlashingText) {
    this.rootView = rootView;
    this.nextButton = nextButton;
    this.checkDeviceStateImage = checkDeviceStateImage;
    this.deviceStateCheckText = deviceStateCheckText;
    this.ledNotFlashingText = ledNotFlashingText;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AddNewDeviceCheckDeviceStateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so it returns the layout's own root rather than parent;
    // bind casts that root, and attaching is done by hand below when asked.
    View root = inflater.inflate(R.layout.fragment_add_new_device_subview_check_device_state, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddNewDeviceCheckDeviceStateBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the error names the first missing one.
    int id;
    // Each failed lookup breaks out of this labelled block to the shared error path after the
    // block, so reaching the return means all four views were found.
    missingId: {
      id = R.id.button_next;
      Button nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.image_check_device_state;
      ImageView checkDeviceStateImage = ViewBindings.findChildViewById(rootView, id);
      if (checkDeviceStateImage == null) {
        break missingId;
      }

      id = R.id.text_device_state_check;
      TextView deviceStateCheckText = ViewBindings.findChildViewById(rootView, id);
      if (deviceStateCheckText == null) {
        break missingId;
      }

      id = R.id.text_led_not_flashing;
      TextView ledNotFlashingText = ViewBindings.findChildViewById(rootView, id);
      if (ledNotFlashingText == null) {
        break missingId;
      }

      return new AddNewDeviceCheckDeviceStateBinding((ConstraintLayout) rootView, nextButton,
          checkDeviceStateImage, deviceStateCheckText, ledNotFlashingText);
    }
    // getResourceName turns the numeric id into its resource name, so a tree with no next button
    // yields a message ending in the name of button_next rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
