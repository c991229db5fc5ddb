/*
 * Gives typed access to the views of the email registration form. inflate builds the
 * fragment_register_email layout and passes its root to bind. bind finds each view by id in a
 * fixed order and either builds the binding or throws a NullPointerException naming the first
 * absent id. contentLayout and getRoot return the same root ConstraintLayout.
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

public final class EmailRegisterFragmentBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button registerButton;

  @NonNull
  public final EditText emailInput;

  @NonNull
  public final EditText passwordInput;

  @NonNull
  public final EditText confirmPasswordInput;

  @NonNull
  public final ImageView passwordEye;

  @NonNull
  public final ImageView passwordEyeConfirm;

  @NonNull
  public final CheckBox agreeCheckBox;

  @NonNull
  public final LinearLayout loginLayout;

  @NonNull
  public final TextView privacyPolicyText;

  @NonNull
  public final TextView userTermText;

  /**
   * Not looked up: bind casts the root itself, so this field and getRoot are the same view.
   */
  @NonNull
  public final ConstraintLayout contentLayout;

  @NonNull
  public final TextView andText;

  @NonNull
  public final TextView warningText;

  /**
   * Stores references unchecked; bind is its only caller.
   */
  private EmailRegisterFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button registerButton, @NonNull EditText emailInput, @NonNull EditText passwordInput,
      @NonNull EditText confirmPasswordInput, @NonNull ImageView passwordEye,
      @NonNull ImageView passwordEyeConfirm, @NonNull CheckBox agreeCheckBox,
      @NonNull LinearLayout loginLayout, @NonNull TextView privacyPolicyText,
      @NonNull TextView userTermText, @NonNull ConstraintLayout contentLayout,
      @NonNull TextView andText, @NonNull TextView warningText) {
    this.rootView = rootView;
    this.registerButton = registerButton;
    this.emailInput = emailInput;
    this.passwordInput = passwordInput;
    this.confirmPasswordInput = confirmPasswordInput;
    this.passwordEye = passwordEye;
    this.passwordEyeConfirm = passwordEyeConfirm;
    this.agreeCheckBox = agreeCheckBox;
    this.loginLayout = loginLayout;
    this.privacyPolicyText = privacyPolicyText;
    this.userTermText = userTermText;
    this.contentLayout = contentLayout;
    this.andText = andText;
    this.warningText = warningText;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Only the three-argument form exists, so callers pass a parent or null; with attachToParent
   * true, the parent must be non-null because this method calls addView on it.
   */
  @NonNull
  public static EmailRegisterFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can create fitting layout params; attaching is
    // done on the next line.
    View root = inflater.inflate(R.layout.fragment_register_email, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a ConstraintLayout. The cast for contentLayout comes after the first ten
   * lookups, so a wrong root type throws ClassCastException only if those ten views are found.
   */
  @NonNull
  public static EmailRegisterFragmentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Assigning id before every lookup keeps it naming the view that failed. If
      // email_input_password_confirm is absent, three lookups pass, the break fires and the
      // remaining eight are skipped.
      id = R.id.email_btn_register;
      Button registerButton = ViewBindings.findChildViewById(rootView, id);
      if (registerButton == null) {
        break missingId;
      }

      id = R.id.email_input_email;
      EditText emailInput = ViewBindings.findChildViewById(rootView, id);
      if (emailInput == null) {
        break missingId;
      }

      id = R.id.email_input_password;
      EditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.email_input_password_confirm;
      EditText confirmPasswordInput = ViewBindings.findChildViewById(rootView, id);
      if (confirmPasswordInput == null) {
        break missingId;
      }

      id = R.id.email_password_eye;
      ImageView passwordEye = ViewBindings.findChildViewById(rootView, id);
      if (passwordEye == null) {
        break missingId;
      }

      id = R.id.email_password_eye_confirm;
      ImageView passwordEyeConfirm = ViewBindings.findChildViewById(rootView, id);
      if (passwordEyeConfirm == null) {
        break missingId;
      }

      id = R.id.email_register_checkbox;
      CheckBox agreeCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (agreeCheckBox == null) {
        break missingId;
      }

      id = R.id.email_register_login;
      LinearLayout loginLayout = ViewBindings.findChildViewById(rootView, id);
      if (loginLayout == null) {
        break missingId;
      }

      id = R.id.email_register_privacy_policy;
      TextView privacyPolicyText = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicyText == null) {
        break missingId;
      }

      id = R.id.email_register_user_term;
      TextView userTermText = ViewBindings.findChildViewById(rootView, id);
      if (userTermText == null) {
        break missingId;
      }

      // The root is reused as contentLayout rather than searched for. id still holds
      // email_register_user_term here, which has no effect because nothing can break before id is
      // reassigned.
      ConstraintLayout contentLayout = (ConstraintLayout) rootView;

      id = R.id.text_and;
      TextView andText = ViewBindings.findChildViewById(rootView, id);
      if (andText == null) {
        break missingId;
      }

      // R.id.warning is also looked up by the phone form's binding; each lookup searches only
      // under the root it is given.
      id = R.id.warning;
      TextView warningText = ViewBindings.findChildViewById(rootView, id);
      if (warningText == null) {
        break missingId;
      }

      return new EmailRegisterFragmentBinding((ConstraintLayout) rootView, registerButton,
          emailInput, passwordInput, confirmPasswordInput, passwordEye, passwordEyeConfirm,
          agreeCheckBox, loginLayout, privacyPolicyText, userTermText, contentLayout, andText,
          warningText);
    }
    // Reached only through a break; the message carries the full resource name, ending for
    // instance in id/warning.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
