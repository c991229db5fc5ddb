/*
 * Binds the login fragment's layout to typed fields: three buttons, username and password fields,
 * a logo, a password eye icon, an inner layout and a third-party login widget. There is only the
 * three-argument inflate, so callers always pass a parent, which may be null, and an attach flag.
 * bind resolves the nine children in field order and throws naming the first missing one. The
 * holder only exposes views; it sets no text, listeners or state.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;

import com.dorrinia.android.robohome.views.login.ThirdPartyLoginWidget;
import com.tesla.android.vacuum.goog.R;

public final class FragmentLoginBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button loginButton;

  @NonNull
  public final Button registerButton;

  @NonNull
  public final Button resetPasswordButton;

  /**
   * The binding only exposes the field; reading or clearing the password text is left to callers.
   */
  @NonNull
  public final EditText passwordEdit;

  @NonNull
  public final EditText usernameEdit;

  @NonNull
  public final ImageView logoImage;

  /**
   * A plain ImageView. The binding attaches no listener to it, so any toggling of passwordEdit's
   * visibility is done by the caller.
   */
  @NonNull
  public final ImageView passwordEyeImage;

  /**
   * A nested ConstraintLayout separate from rootView. Both have the same type, so swapping them in
   * the constructor would compile.
   */
  @NonNull
  public final ConstraintLayout loginLayout;

  /**
   * Typed as ThirdPartyLoginWidget, so the view at widget_third_party_login must be that class or
   * a subclass, or bind throws ClassCastException.
   */
  @NonNull
  public final ThirdPartyLoginWidget thirdPartyLoginWidget;

  /**
   * The argument order must match the call in bind: three Buttons, two EditTexts and two
   * ImageViews sit next to each other, and a swap would not be caught at compile time.
   */
  private FragmentLoginBinding(@NonNull ConstraintLayout rootView, @NonNull Button loginButton,
      @NonNull Button registerButton, @NonNull Button resetPasswordButton,
      @NonNull EditText passwordEdit, @NonNull EditText usernameEdit,
      @NonNull ImageView logoImage, @NonNull ImageView passwordEyeImage,
      @NonNull ConstraintLayout loginLayout,
      @NonNull ThirdPartyLoginWidget thirdPartyLoginWidget) {
    this.rootView = rootView;
    this.loginButton = loginButton;
    this.registerButton = registerButton;
    this.resetPasswordButton = resetPasswordButton;
    this.passwordEdit = passwordEdit;
    this.usernameEdit = usernameEdit;
    this.logoImage = logoImage;
    this.passwordEyeImage = passwordEyeImage;
    this.loginLayout = loginLayout;
    this.thirdPartyLoginWidget = thirdPartyLoginWidget;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The returned view is the fragment_login root and not parent, because attach is false here.
    View root = inflater.inflate(R.layout.fragment_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLoginBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    // A lookup that returns null jumps out with id still set to the ID that failed; the view types
    // are not checked until each assignment.
    missingId: {
      id = R.id.button_login;
      Button loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.button_register;
      Button registerButton = ViewBindings.findChildViewById(rootView, id);
      if (registerButton == null) {
        break missingId;
      }

      id = R.id.button_reset_password;
      Button resetPasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (resetPasswordButton == null) {
        break missingId;
      }

      id = R.id.edit_password;
      EditText passwordEdit = ViewBindings.findChildViewById(rootView, id);
      if (passwordEdit == null) {
        break missingId;
      }

      id = R.id.edit_username;
      EditText usernameEdit = ViewBindings.findChildViewById(rootView, id);
      if (usernameEdit == null) {
        break missingId;
      }

      id = R.id.image_logo;
      ImageView logoImage = ViewBindings.findChildViewById(rootView, id);
      if (logoImage == null) {
        break missingId;
      }

      id = R.id.image_password_eye;
      ImageView passwordEyeImage = ViewBindings.findChildViewById(rootView, id);
      if (passwordEyeImage == null) {
        break missingId;
      }

      // Looked up like any child, so the inner layout must exist under rootView even though
      // rootView is itself a ConstraintLayout.
      id = R.id.layout_login;
      ConstraintLayout loginLayout = ViewBindings.findChildViewById(rootView, id);
      if (loginLayout == null) {
        break missingId;
      }

      id = R.id.widget_third_party_login;
      ThirdPartyLoginWidget thirdPartyLoginWidget = ViewBindings.findChildViewById(rootView, id);
      if (thirdPartyLoginWidget == null) {
        break missingId;
      }

      // Reached only when all nine views resolved. The cast requires the layout's root to be a
      // ConstraintLayout.
      return new FragmentLoginBinding((ConstraintLayout) rootView, loginButton, registerButton,
          resetPasswordButton, passwordEdit, usernameEdit, logoImage, passwordEyeImage, loginLayout,
          thirdPartyLoginWidget);
    }
    // For example, a layout missing edit_username passes the three button checks and
    // edit_password, then reports edit_username.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
