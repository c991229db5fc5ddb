/*
 * Wraps the device_setting layout, exposing its title bar and the RecyclerView that lists the
 * settings rows. Either inflate method builds the tree and passes its root to bind, which looks up
 * both views in a fixed order. A returned object always holds both views; a missing one makes bind
 * throw with that view's resource name.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.dorrinia.android.robohome.views.controls.CenterToolbar;
import com.tesla.android.vacuum.goog.R;

/**
 * Holds the views of R.layout.device_setting: the title bar and the list of settings rows.
 */
public final class DeviceSettingBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CenterToolbar toolbar;

  @NonNull
  public final RecyclerView recyclerSettings;

  private DeviceSettingBinding(@NonNull ConstraintLayout rootView, @NonNull CenterToolbar toolbar, @NonNull RecyclerView recyclerSettings) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.recyclerSettings = recyclerSettings;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceSettingBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so nothing is attached and the root gets no parent layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that inflate returns the new root; parent must be non-null
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.device_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceSettingBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported below.
    int id;
    missingId: {
      // R.id.toolbar is also used by other layouts; the lookup searches only beneath this root, so
      // those do not clash.
      id = R.id.toolbar;
      CenterToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.recycler_settings;
      RecyclerView recyclerSettings = ViewBindings.findChildViewById(rootView, id);
      if (recyclerSettings == null) {
        break missingId;
      }

      // Throws ClassCastException if the root element of device_setting is not a ConstraintLayout.
      return new DeviceSettingBinding((ConstraintLayout) rootView, toolbar, recyclerSettings);
    }
    // For example, with recycler_settings missing, the message ends with the full resource name of
    // recycler_settings.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
