/*
 * Holds typed references to the children of the fragment_add_new_device_subview_set_wifi layout
 * under a ConstraintLayout root. These are two Buttons, three ImageViews, two EditTexts, two
 * nested ConstraintLayouts and a TextView. inflate creates the tree and calls bind, which checks
 * the ten ids in the order written. bind throws, naming the first missing id, or returns a holder
 * whose public final fields the caller reads to attach listeners and read input.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.tesla.android.vacuum.goog.R;

/**
 * Only bind can create instances, through the private constructor, so a holder always has all ten
 * children resolved.
 */
public final class SetWifiSubviewBinding {
  /**
   * Exposed via getRoot; identical to the view given to bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button buttonNext;

  @NonNull
  public final Button buttonPrevious;

  @NonNull
  public final ImageView imagePassword;

  @NonNull
  public final ImageView imagePwdEye;

  @NonNull
  public final ImageView imageWifiName;

  /**
   * Both input fields are typed EditText, so any EditText subclass in the layout is accepted,
   * while a non-EditText under these ids fails the assignment in bind.
   */
  @NonNull
  public final EditText inputWifiName;

  @NonNull
  public final EditText inputWifiPwd;

  @NonNull
  public final ConstraintLayout layoutWifiName;

  @NonNull
  public final ConstraintLayout layoutWifiPassword;

  @NonNull
  public final TextView textNotSupport5g;

  /**
   * Assigns references only; null and type checks were done by bind.
   */
  private SetWifiSubviewBinding(@NonNull ConstraintLayout rootView, @NonNull Button buttonNext,
      @NonNull Button buttonPrevious, @NonNull ImageView imagePassword,
      @NonNull ImageView imagePwdEye, @NonNull ImageView imageWifiName,
      @NonNull EditText inputWifiName, @NonNull EditText inputWifiPwd,
      @NonNull ConstraintLayout layoutWifiName, @NonNull ConstraintLayout layoutWifiPassword,
      @NonNull TextView textNotSupport5g) {
    this.rootView = rootView;
    this.buttonNext = buttonNext;
    this.buttonPrevious = buttonPrevious;
    this.imagePassword = imagePassword;
    this.imagePwdEye = imagePwdEye;
    this.imageWifiName = imageWifiName;
    this.inputWifiName = inputWifiName;
    this.inputWifiPwd = inputWifiPwd;
    this.layoutWifiName = layoutWifiName;
    this.layoutWifiPassword = layoutWifiPassword;
    this.textNotSupport5g = textNotSupport5g;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SetWifiSubviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the inflated root instead of parent, and a non-null parent still
    // gives the root LayoutParams of the right type.
    View root = inflater.inflate(R.layout.fragment_add_new_device_subview_set_wifi, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent; with null, this line throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SetWifiSubviewBinding bind(@NonNull View rootView) {
    // Every child view is required; the first missing one is reported by its resource name.
    int id;
    // Each lookup first stores its id, so a break leaves id naming the view that was not found,
    // and the rest are never searched.
    missingId: {
      id = R.id.button_next;
      // A view with this id that is not a Button throws ClassCastException here rather than being
      // reported as missing.
      Button buttonNext = ViewBindings.findChildViewById(rootView, id);
      if (buttonNext == null) {
        break missingId;
      }

      id = R.id.button_previous;
      Button buttonPrevious = ViewBindings.findChildViewById(rootView, id);
      if (buttonPrevious == null) {
        break missingId;
      }

      id = R.id.image_password;
      ImageView imagePassword = ViewBindings.findChildViewById(rootView, id);
      if (imagePassword == null) {
        break missingId;
      }

      id = R.id.image_pwd_eye;
      ImageView imagePwdEye = ViewBindings.findChildViewById(rootView, id);
      if (imagePwdEye == null) {
        break missingId;
      }

      id = R.id.image_wifi_name;
      ImageView imageWifiName = ViewBindings.findChildViewById(rootView, id);
      if (imageWifiName == null) {
        break missingId;
      }

      id = R.id.input_wifi_name;
      EditText inputWifiName = ViewBindings.findChildViewById(rootView, id);
      if (inputWifiName == null) {
        break missingId;
      }

      id = R.id.input_wifi_pwd;
      EditText inputWifiPwd = ViewBindings.findChildViewById(rootView, id);
      if (inputWifiPwd == null) {
        break missingId;
      }

      id = R.id.layout_wifi_name;
      ConstraintLayout layoutWifiName = ViewBindings.findChildViewById(rootView, id);
      if (layoutWifiName == null) {
        break missingId;
      }

      id = R.id.layout_wifi_password;
      ConstraintLayout layoutWifiPassword = ViewBindings.findChildViewById(rootView, id);
      if (layoutWifiPassword == null) {
        break missingId;
      }

      id = R.id.text_not_support_5g;
      TextView textNotSupport5g = ViewBindings.findChildViewById(rootView, id);
      if (textNotSupport5g == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException even though
      // every child was found.
      return new SetWifiSubviewBinding((ConstraintLayout) rootView, buttonNext, buttonPrevious,
          imagePassword, imagePwdEye, imageWifiName, inputWifiName, inputWifiPwd, layoutWifiName,
          layoutWifiPassword, textNotSupport5g);
    }
    // Example: if button_next and button_previous are found but image_password is not, id still
    // holds R.id.image_password, and the name returned ends in id/image_password.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked exception, so callers need not declare it; the message carries the full resource
    // name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
