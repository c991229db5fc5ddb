/*
 * Binds the seven required views of the fragment_reset_pwd layout to public final fields. inflate
 * builds the tree and passes its root to bind. bind looks each view up by id in field order and
 * throws at the first one absent, naming it. Only a complete set reaches the private constructor,
 * so no field of a binding is ever null.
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

import com.tesla.android.vacuum.goog.R;

/**
 * Holds the views of R.layout.fragment_reset_pwd, the second step of a password reset: the code,
 * the new password twice with their eye icons, and the back and confirm buttons.
 */
public final class FragmentResetPwdBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText editCode;

  @NonNull
  public final EditText editNewPwd;

  @NonNull
  public final ImageView resetNewPasswordEye;

  @NonNull
  public final EditText editConfirmPwd;

  @NonNull
  public final ImageView resetConfirmPasswordEye;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final Button btnConfirm;

  /**
   * All eight arguments are non-null here, since only bind calls this and only after every lookup
   * succeeded.
   */
  private FragmentResetPwdBinding(@NonNull ConstraintLayout rootView, @NonNull EditText editCode, @NonNull EditText editNewPwd, @NonNull ImageView resetNewPasswordEye, @NonNull EditText editConfirmPwd, @NonNull ImageView resetConfirmPasswordEye, @NonNull Button btnBack, @NonNull Button btnConfirm) {
    this.rootView = rootView;
    this.editCode = editCode;
    this.editNewPwd = editNewPwd;
    this.resetNewPasswordEye = resetNewPasswordEye;
    this.editConfirmPwd = editConfirmPwd;
    this.resetConfirmPasswordEye = resetConfirmPasswordEye;
    this.btnBack = btnBack;
    this.btnConfirm = btnConfirm;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentResetPwdBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument inflate with a null parent and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentResetPwdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; addView below does, so attachToParent true needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_reset_pwd, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentResetPwdBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported below.
    int id;
    // Worked case: with edit_code, edit_new_pwd and reset_new_password_eye found but
    // edit_confirm_pwd absent, the block breaks at the fourth lookup and the three later views are
    // never searched.
    missingId: {
      id = R.id.edit_code;
      EditText editCode = ViewBindings.findChildViewById(rootView, id);
      if (editCode == null) {
        break missingId;
      }

      id = R.id.edit_new_pwd;
      EditText editNewPwd = ViewBindings.findChildViewById(rootView, id);
      if (editNewPwd == null) {
        break missingId;
      }

      id = R.id.reset_new_password_eye;
      ImageView resetNewPasswordEye = ViewBindings.findChildViewById(rootView, id);
      if (resetNewPasswordEye == null) {
        break missingId;
      }

      id = R.id.edit_confirm_pwd;
      EditText editConfirmPwd = ViewBindings.findChildViewById(rootView, id);
      if (editConfirmPwd == null) {
        break missingId;
      }

      id = R.id.reset_confirm_password_eye;
      // Each variable's declared type fixes the cast inside findChildViewById; a view of another
      // class under this id throws ClassCastException instead of breaking out.
      ImageView resetConfirmPasswordEye = ViewBindings.findChildViewById(rootView, id);
      if (resetConfirmPasswordEye == null) {
        break missingId;
      }

      id = R.id.btn_back;
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_confirm;
      Button btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      // The root is cast here rather than found by id, so a non-ConstraintLayout root throws
      // ClassCastException even after all seven lookups passed.
      return new FragmentResetPwdBinding((ConstraintLayout) rootView, editCode, editNewPwd, resetNewPasswordEye, editConfirmPwd, resetConfirmPasswordEye, btnBack, btnConfirm);
    }
    // getResourceName maps the int back to a readable name, so the message shows e.g. an id ending
    // in btn_confirm rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
