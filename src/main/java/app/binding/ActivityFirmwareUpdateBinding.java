/*
 * Binds the firmware update layout: a toolbar, a text shown when there is no update, and an update
 * panel holding version, release and note texts, a progress bar and an update button. Both inflate
 * overloads pass the new root to bind, which resolves all eight children by id and throws at the
 * first one that is absent. Every public field of a returned binding is therefore non-null,
 * whichever of the panels the screen shows.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.dorrinia.android.robohome.views.controls.CenterToolbar;
import com.tesla.android.vacuum.goog.R;

/**
 * Holds the views of R.layout.activity_firmware_update: the title bar, the no-update text and the update panel.
 */
public final class ActivityFirmwareUpdateBinding {
  /**
   * Taken from the view passed to bind by a cast, with no id lookup, so it cannot be reported as a
   * missing id.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CenterToolbar toolbar;

  @NonNull
  public final TextView textNoUpdate;

  /**
   * The update panel is a separate field from its child views, but all of them are found from the
   * root, not from this panel.
   */
  @NonNull
  public final ConstraintLayout layoutUpdate;

  @NonNull
  public final TextView textFirmwareVersion;

  @NonNull
  public final TextView textReleaseData;

  @NonNull
  public final TextView textUpdateNote;

  @NonNull
  public final ProgressBar progressFirmware;

  @NonNull
  public final Button buttonUpdate;

  private ActivityFirmwareUpdateBinding(@NonNull ConstraintLayout rootView, @NonNull CenterToolbar toolbar, @NonNull TextView textNoUpdate, @NonNull ConstraintLayout layoutUpdate, @NonNull TextView textFirmwareVersion, @NonNull TextView textReleaseData, @NonNull TextView textUpdateNote, @NonNull ProgressBar progressFirmware, @NonNull Button buttonUpdate) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.textNoUpdate = textNoUpdate;
    this.layoutUpdate = layoutUpdate;
    this.textFirmwareVersion = textFirmwareVersion;
    this.textReleaseData = textReleaseData;
    this.textUpdateNote = textUpdateNote;
    this.progressFirmware = progressFirmware;
    this.buttonUpdate = buttonUpdate;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFirmwareUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFirmwareUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told false so that the returned view is this layout's root. When attaching,
    // the parent is filled in only after layout params are resolved.
    View root = inflater.inflate(R.layout.activity_firmware_update, parent, false);
    // This branch requires a non-null parent, because it calls addView on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFirmwareUpdateBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported below.
    int id;
    // Lookups run in declaration order. If several views are absent, only the first in that order
    // appears in the exception.
    missingId: {
      id = R.id.toolbar;
      CenterToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.text_no_update;
      TextView textNoUpdate = ViewBindings.findChildViewById(rootView, id);
      if (textNoUpdate == null) {
        break missingId;
      }

      id = R.id.layout_update;
      // The inferred cast throws ClassCastException if layout_update exists but is not a
      // ConstraintLayout. Only a null result leads to the error below.
      ConstraintLayout layoutUpdate = ViewBindings.findChildViewById(rootView, id);
      if (layoutUpdate == null) {
        break missingId;
      }

      id = R.id.text_firmware_version;
      TextView textFirmwareVersion = ViewBindings.findChildViewById(rootView, id);
      if (textFirmwareVersion == null) {
        break missingId;
      }

      id = R.id.text_release_data;
      TextView textReleaseData = ViewBindings.findChildViewById(rootView, id);
      if (textReleaseData == null) {
        break missingId;
      }

      id = R.id.text_update_note;
      TextView textUpdateNote = ViewBindings.findChildViewById(rootView, id);
      if (textUpdateNote == null) {
        break missingId;
      }

      id = R.id.progress_firmware;
      ProgressBar progressFirmware = ViewBindings.findChildViewById(rootView, id);
      if (progressFirmware == null) {
        break missingId;
      }

      id = R.id.button_update;
      Button buttonUpdate = ViewBindings.findChildViewById(rootView, id);
      if (buttonUpdate == null) {
        break missingId;
      }

      // This is reached only when all eight lookups returned non-null.
      return new ActivityFirmwareUpdateBinding((ConstraintLayout) rootView, toolbar, textNoUpdate, layoutUpdate, textFirmwareVersion, textReleaseData, textUpdateNote, progressFirmware, buttonUpdate);
    }
    // id still holds the failing lookup's id. For example, a missing progress_firmware leaves id =
    // R.id.progress_firmware, and the message ends in id/progress_firmware.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
