/*
 * Holds typed references to the views of a device status item, built only by bind from an existing
 * root because the constructor is private. bind checks ten ids in a fixed order and hands the
 * found views to the constructor, or throws a NullPointerException naming the first id it cannot
 * find. The root is kept in a private field with no accessor, so callers use the public fields.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dorrinia.android.robohome.views.controls.DeviceStatusIndicator;
import com.tesla.android.vacuum.goog.R;

import androidx.viewbinding.ViewBindings;

public final class DeviceStatusItemBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final DeviceStatusIndicator statusIndicator;

  @NonNull
  public final ImageView deviceImage;

  /**
   * The three circle images come from ids image_device_circle_1 to image_device_circle_3, in that
   * order, and all three must exist.
   */
  @NonNull
  public final ImageView deviceCircle1;

  @NonNull
  public final ImageView deviceCircle2;

  @NonNull
  public final ImageView deviceCircle3;

  @NonNull
  public final ImageView editNameImage;

  /**
   * Found by id like the others, so it is a view under the root, not the root itself.
   */
  @NonNull
  public final ConstraintLayout deviceNameLayout;

  @NonNull
  public final TextView deviceNameText;

  @NonNull
  public final TextView deviceStatusText;

  @NonNull
  public final TextView shareFromText;

  /**
   * Stores references unchecked; only bind calls it, with views it has already found.
   */
  private DeviceStatusItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull DeviceStatusIndicator statusIndicator, @NonNull ImageView deviceImage,
      @NonNull ImageView deviceCircle1, @NonNull ImageView deviceCircle2,
      @NonNull ImageView deviceCircle3, @NonNull ImageView editNameImage,
      @NonNull ConstraintLayout deviceNameLayout, @NonNull TextView deviceNameText,
      @NonNull TextView deviceStatusText, @NonNull TextView shareFromText) {
    this.rootView = rootView;
    this.statusIndicator = statusIndicator;
    this.deviceImage = deviceImage;
    this.deviceCircle1 = deviceCircle1;
    this.deviceCircle2 = deviceCircle2;
    this.deviceCircle3 = deviceCircle3;
    this.editNameImage = editNameImage;
    this.deviceNameLayout = deviceNameLayout;
    this.deviceNameText = deviceNameText;
    this.deviceStatusText = deviceStatusText;
    this.shareFromText = shareFromText;
  }

  /**
   * rootView is cast only in the final return, after all ten lookups succeed, so a root that is
   * not a ConstraintLayout throws ClassCastException only at that point.
   */
  @NonNull
  public static DeviceStatusItemBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // id is set before each lookup so that a break leaves it naming the failing view. If
      // image_device_circle_2 is absent, the first three lookups pass and the last six are
      // skipped.
      id = R.id.control_device_status;
      DeviceStatusIndicator statusIndicator = ViewBindings.findChildViewById(rootView, id);
      if (statusIndicator == null) {
        break missingId;
      }

      id = R.id.image_device;
      ImageView deviceImage = ViewBindings.findChildViewById(rootView, id);
      if (deviceImage == null) {
        break missingId;
      }

      id = R.id.image_device_circle_1;
      ImageView deviceCircle1 = ViewBindings.findChildViewById(rootView, id);
      if (deviceCircle1 == null) {
        break missingId;
      }

      id = R.id.image_device_circle_2;
      ImageView deviceCircle2 = ViewBindings.findChildViewById(rootView, id);
      if (deviceCircle2 == null) {
        break missingId;
      }

      id = R.id.image_device_circle_3;
      ImageView deviceCircle3 = ViewBindings.findChildViewById(rootView, id);
      if (deviceCircle3 == null) {
        break missingId;
      }

      id = R.id.image_edit_device_name;
      ImageView editNameImage = ViewBindings.findChildViewById(rootView, id);
      if (editNameImage == null) {
        break missingId;
      }

      id = R.id.layout_device_name;
      ConstraintLayout deviceNameLayout = ViewBindings.findChildViewById(rootView, id);
      if (deviceNameLayout == null) {
        break missingId;
      }

      id = R.id.text_device_name;
      TextView deviceNameText = ViewBindings.findChildViewById(rootView, id);
      if (deviceNameText == null) {
        break missingId;
      }

      id = R.id.text_device_status;
      TextView deviceStatusText = ViewBindings.findChildViewById(rootView, id);
      if (deviceStatusText == null) {
        break missingId;
      }

      id = R.id.text_share_from;
      TextView shareFromText = ViewBindings.findChildViewById(rootView, id);
      if (shareFromText == null) {
        break missingId;
      }

      // Reached only when all ten lookups returned non-null.
      return new DeviceStatusItemBinding((ConstraintLayout) rootView, statusIndicator, deviceImage,
          deviceCircle1, deviceCircle2, deviceCircle3, editNameImage, deviceNameLayout,
          deviceNameText, deviceStatusText, shareFromText);
    }
    // Converts the numeric id to its full resource name so the message names the view, ending for
    // instance in id/text_share_from.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
