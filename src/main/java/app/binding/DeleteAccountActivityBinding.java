/*
 * Wraps the delete_account_activity layout and looks up its title bar and delete button once, so
 * callers reach them as final fields. inflate builds the view tree and hands it to bind. bind
 * checks the toolbar first and then the button, and either builds the object or throws naming the
 * first missing id.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.dorrinia.android.robohome.views.controls.CenterToolbar;
import com.tesla.android.vacuum.goog.R;

/**
 * Holds the views of R.layout.delete_account_activity: the title bar and the delete button.
 */
public final class DeleteAccountActivityBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CenterToolbar toolbarDeleteAccount;

  @NonNull
  public final Button btnDeleteAccount;

  private DeleteAccountActivityBinding(@NonNull ConstraintLayout rootView, @NonNull CenterToolbar toolbarDeleteAccount, @NonNull Button btnDeleteAccount) {
    this.rootView = rootView;
    this.toolbarDeleteAccount = toolbarDeleteAccount;
    this.btnDeleteAccount = btnDeleteAccount;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeleteAccountActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): the root has no parent and inherits no layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeleteAccountActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating detached and then calling addView keeps the inflated root, not the parent, as the
    // value passed to bind; with attachToParent true and a null parent, addView throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.delete_account_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeleteAccountActivityBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported below.
    int id;
    missingId: {
      id = R.id.toolbar_delete_account;
      CenterToolbar toolbarDeleteAccount = ViewBindings.findChildViewById(rootView, id);
      if (toolbarDeleteAccount == null) {
        break missingId;
      }

      // Reached only once the toolbar is found; if both views are missing, the message names
      // toolbar_delete_account, not btn_delete_account.
      id = R.id.btn_delete_account;
      Button btnDeleteAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteAccount == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a ConstraintLayout, or it throws
      // ClassCastException.
      return new DeleteAccountActivityBinding((ConstraintLayout) rootView, toolbarDeleteAccount, btnDeleteAccount);
    }
    // id still holds the lookup that failed when the labeled block is left by break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
