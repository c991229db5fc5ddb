/*
 * Provides typed references to the phone registration form's views, built from the
 * fragment_register_phone layout by inflate or from an existing root by bind. bind resolves twelve
 * ids in a fixed order and reuses the root as contentLayout. It then either builds the binding or
 * throws a NullPointerException naming the first absent id. getRoot and contentLayout return the
 * same ConstraintLayout.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.tesla.android.vacuum.goog.R;

import androidx.viewbinding.ViewBindings;

public final class PhoneRegisterFragmentBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button getCodeButton;

  @NonNull
  public final EditText codeInput;

  @NonNull
  public final EditText phoneInput;

  @NonNull
  public final Button registerButton;

  @NonNull
  public final EditText passwordInput;

  @NonNull
  public final ImageView passwordEye;

  @NonNull
  public final CheckBox agreeCheckBox;

  /**
   * Same object as the root returned by getRoot; bind takes it by cast, not by id.
   */
  @NonNull
  public final ConstraintLayout contentLayout;

  @NonNull
  public final LinearLayout loginLayout;

  @NonNull
  public final TextView areaCodeText;

  @NonNull
  public final TextView privacyText;

  @NonNull
  public final TextView userTermText;

  @NonNull
  public final TextView warningText;

  /**
   * Stores references unchecked; bind is its only caller.
   */
  private PhoneRegisterFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button getCodeButton, @NonNull EditText codeInput, @NonNull EditText phoneInput,
      @NonNull Button registerButton, @NonNull EditText passwordInput,
      @NonNull ImageView passwordEye, @NonNull CheckBox agreeCheckBox,
      @NonNull ConstraintLayout contentLayout, @NonNull LinearLayout loginLayout,
      @NonNull TextView areaCodeText, @NonNull TextView privacyText,
      @NonNull TextView userTermText, @NonNull TextView warningText) {
    this.rootView = rootView;
    this.getCodeButton = getCodeButton;
    this.codeInput = codeInput;
    this.phoneInput = phoneInput;
    this.registerButton = registerButton;
    this.passwordInput = passwordInput;
    this.passwordEye = passwordEye;
    this.agreeCheckBox = agreeCheckBox;
    this.contentLayout = contentLayout;
    this.loginLayout = loginLayout;
    this.areaCodeText = areaCodeText;
    this.privacyText = privacyText;
    this.userTermText = userTermText;
    this.warningText = warningText;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * A true attachToParent requires a non-null parent, because the add is done by this method
   * rather than by the inflater.
   */
  @NonNull
  public static PhoneRegisterFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false gives the root layout params suited to that
    // parent without adding it yet.
    View root = inflater.inflate(R.layout.fragment_register_phone, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a ConstraintLayout. The cast after the first seven lookups throws
   * ClassCastException if it is not, but only when those seven views are found.
   */
  @NonNull
  public static PhoneRegisterFragmentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // id is assigned before each lookup so that a break leaves it naming the failed view. If
      // input_phone is absent, two lookups pass and the remaining nine are not searched.
      id = R.id.btn_get_code;
      Button getCodeButton = ViewBindings.findChildViewById(rootView, id);
      if (getCodeButton == null) {
        break missingId;
      }

      id = R.id.input_code;
      EditText codeInput = ViewBindings.findChildViewById(rootView, id);
      if (codeInput == null) {
        break missingId;
      }

      id = R.id.input_phone;
      EditText phoneInput = ViewBindings.findChildViewById(rootView, id);
      if (phoneInput == null) {
        break missingId;
      }

      id = R.id.phone_btn_register;
      Button registerButton = ViewBindings.findChildViewById(rootView, id);
      if (registerButton == null) {
        break missingId;
      }

      id = R.id.phone_input_password;
      EditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.phone_password_eye;
      ImageView passwordEye = ViewBindings.findChildViewById(rootView, id);
      if (passwordEye == null) {
        break missingId;
      }

      id = R.id.phone_register_checkbox;
      CheckBox agreeCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (agreeCheckBox == null) {
        break missingId;
      }

      // Taken from the root between lookups. id still holds phone_register_checkbox, and nothing
      // here can break before it is reassigned.
      ConstraintLayout contentLayout = (ConstraintLayout) rootView;

      id = R.id.phone_register_login;
      LinearLayout loginLayout = ViewBindings.findChildViewById(rootView, id);
      if (loginLayout == null) {
        break missingId;
      }

      id = R.id.text_86;
      TextView areaCodeText = ViewBindings.findChildViewById(rootView, id);
      if (areaCodeText == null) {
        break missingId;
      }

      id = R.id.text_privacy;
      TextView privacyText = ViewBindings.findChildViewById(rootView, id);
      if (privacyText == null) {
        break missingId;
      }

      id = R.id.text_user_term;
      TextView userTermText = ViewBindings.findChildViewById(rootView, id);
      if (userTermText == null) {
        break missingId;
      }

      // This is the last of the twelve lookups; if several views are absent, only the first in
      // this order is reported.
      id = R.id.warning;
      TextView warningText = ViewBindings.findChildViewById(rootView, id);
      if (warningText == null) {
        break missingId;
      }

      return new PhoneRegisterFragmentBinding((ConstraintLayout) rootView, getCodeButton,
          codeInput, phoneInput, registerButton, passwordInput, passwordEye, agreeCheckBox,
          contentLayout, loginLayout, areaCodeText, privacyText, userTermText, warningText);
    }
    // Reached only through a break; the message ends in the failed id's entry name, for example
    // id/btn_get_code.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
