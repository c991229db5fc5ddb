/*
 * Binds the device info layout: a toolbar and five text views for the model, firmware, Wi-Fi, IP
 * and MAC. inflate creates the views and hands them to bind. bind checks each child in the order
 * of the constructor parameters and throws at the first one that is absent, so every field of a
 * built instance is non-null.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.dorrinia.android.robohome.views.controls.CenterToolbar;
import com.tesla.android.vacuum.goog.R;

/**
 * Holds the views of R.layout.activity_device_info: the title bar and the device's model, firmware and network.
 */
public final class ActivityDeviceInfoBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CenterToolbar toolbar;

  @NonNull
  public final TextView textModel;

  @NonNull
  public final TextView textFirmware;

  @NonNull
  public final TextView textWifi;

  @NonNull
  public final TextView textIp;

  @NonNull
  public final TextView textMac;

  private ActivityDeviceInfoBinding(@NonNull ConstraintLayout rootView, @NonNull CenterToolbar toolbar, @NonNull TextView textModel, @NonNull TextView textFirmware, @NonNull TextView textWifi, @NonNull TextView textIp, @NonNull TextView textMac) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.textModel = textModel;
    this.textFirmware = textFirmware;
    this.textWifi = textWifi;
    this.textIp = textIp;
    this.textMac = textMac;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDeviceInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView so that bind receives the layout's root even when a parent is
    // given. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_device_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeviceInfoBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported below.
    int id;
    // Each lookup sets id before searching, so a break leaves id naming the view that failed.
    missingId: {
      id = R.id.toolbar;
      // The result type is inferred from the target variable, so a view of the wrong type fails
      // with ClassCastException here rather than taking the break.
      CenterToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.text_model;
      TextView textModel = ViewBindings.findChildViewById(rootView, id);
      if (textModel == null) {
        break missingId;
      }

      id = R.id.text_firmware;
      TextView textFirmware = ViewBindings.findChildViewById(rootView, id);
      if (textFirmware == null) {
        break missingId;
      }

      id = R.id.text_wifi;
      TextView textWifi = ViewBindings.findChildViewById(rootView, id);
      if (textWifi == null) {
        break missingId;
      }

      id = R.id.text_ip;
      TextView textIp = ViewBindings.findChildViewById(rootView, id);
      if (textIp == null) {
        break missingId;
      }

      id = R.id.text_mac;
      TextView textMac = ViewBindings.findChildViewById(rootView, id);
      if (textMac == null) {
        break missingId;
      }

      // The root is cast, not looked up. A root that is not a ConstraintLayout throws
      // ClassCastException even when all six children exist.
      return new ActivityDeviceInfoBinding((ConstraintLayout) rootView, toolbar, textModel, textFirmware, textWifi, textIp, textMac);
    }
    // getResourceName gives the full package:type/entry form. For example, a missing text_ip after
    // four found views yields a name ending in id/text_ip.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
