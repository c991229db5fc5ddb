/*
 * Wraps the inflated network_holder view tree and exposes its account EditText and code Button as
 * fields. inflate creates the tree and forwards it to bind, the only caller of the private
 * constructor, so every instance holds both children. bind looks up the EditText first, then the
 * button, and throws on the first one absent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.tesla.android.vacuum.goog.R;

/**
 * Holds the views of R.layout.network_holder, the first step of a password reset: the account
 * field and the send-code button.
 */
public final class NetworkHolder {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final EditText editAccount;

  @NonNull
  public final Button buttonGetCode;

  private NetworkHolder(@NonNull ConstraintLayout rootView, @NonNull EditText editAccount, @NonNull Button buttonGetCode) {
    this.rootView = rootView;
    this.editAccount = editAccount;
    this.buttonGetCode = buttonGetCode;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NetworkHolder inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NetworkHolder inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the layout root instead of parent, which bind relies
    // on; parent still supplies layout params.
    View root = inflater.inflate(R.layout.network_holder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NetworkHolder bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported below.
    int id;
    // A break leaves id on the missing view: with edit_account present and button_get_code absent,
    // the message ends in id/button_get_code.
    missingId: {
      id = R.id.edit_account;
      EditText editAccount = ViewBindings.findChildViewById(rootView, id);
      if (editAccount == null) {
        break missingId;
      }

      id = R.id.button_get_code;
      Button buttonGetCode = ViewBindings.findChildViewById(rootView, id);
      if (buttonGetCode == null) {
        break missingId;
      }

      // Throws ClassCastException when the layout root is not a ConstraintLayout.
      return new NetworkHolder((ConstraintLayout) rootView, editAccount, buttonGetCode);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
