/*
 * Binds one list row with an icon and a name text. inflate requires a parent argument, though it
 * may be null. bind fails with an exception if either child is absent.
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
 * Holds the views of one row of the Bluetooth device list (view_add_new_device_recycler_item_ble_device). Instances come
 * only from bind, so every field is non-null once built.
 */
public final class AddNewDeviceItemBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView deviceIcon;

  @NonNull
  public final TextView deviceName;

  private AddNewDeviceItemBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView deviceIcon, @NonNull TextView deviceName) {
    this.rootView = rootView;
    this.deviceIcon = deviceIcon;
    this.deviceName = deviceName;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * There is no one-argument overload. Callers pass the list as parent so that the row's layout
   * attributes resolve against it, and usually pass false to attach, leaving attaching to the
   * list.
   */
  @NonNull
  public static AddNewDeviceItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false here keeps the return value as the row root. Attaching, when asked for, is done by
    // addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.view_add_new_device_recycler_item_ble_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddNewDeviceItemBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the error names the first missing one.
    int id;
    // The icon is checked first, so when both views are absent the error names device_icon.
    missingId: {
      id = R.id.device_icon;
      ImageView deviceIcon = ViewBindings.findChildViewById(rootView, id);
      if (deviceIcon == null) {
        break missingId;
      }

      id = R.id.device_name;
      TextView deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      // Reached only when both lookups returned non-null. A row root that is not a
      // ConstraintLayout throws ClassCastException.
      return new AddNewDeviceItemBinding((ConstraintLayout) rootView, deviceIcon, deviceName);
    }
    // For example, a row with an icon but no name text leaves id = R.id.device_name, and the
    // message ends in id/device_name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
