/*
 * Holds typed references to the children of the fragment_add_share layout, all found under a
 * ConstraintLayout root. inflate builds the view tree and passes it to bind. bind looks up ten
 * child ids in a fixed order and either returns a holder or throws, naming the first id it could
 * not find. Callers keep the returned instance, read its public final fields to wire up behaviour,
 * and hand getRoot to whatever displays the screen.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.dorrinia.android.robohome.views.settings.share_device.CustomEditText;
import com.tesla.android.vacuum.goog.R;

/**
 * The constructor is private, so instances come only from bind, and every field is non-null once
 * an object exists.
 */
public final class AddShareBinding {
  /**
   * Kept private and reached through getRoot; it is the same View that was passed to bind, cast to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Declared as CustomEditText, so the layout must put that class or a subclass under this id; a
   * plain EditText there fails the assignment in bind.
   */
  @NonNull
  public final CustomEditText shareAccountEdit;

  @NonNull
  public final TextView shareAccountTv;

  @NonNull
  public final Button shareBtnOk;

  @NonNull
  public final Button shareBtnSure;

  @NonNull
  public final ConstraintLayout shareConstraint;

  @NonNull
  public final TextView shareDesc;

  @NonNull
  public final ImageView shareDeviceIv;

  @NonNull
  public final ConstraintLayout shareSureConstraint;

  @NonNull
  public final TextView shareText;

  @NonNull
  public final ImageView shareUserIv;

  private AddShareBinding(@NonNull ConstraintLayout rootView,
      @NonNull CustomEditText shareAccountEdit, @NonNull TextView shareAccountTv,
      @NonNull Button shareBtnOk, @NonNull Button shareBtnSure,
      @NonNull ConstraintLayout shareConstraint, @NonNull TextView shareDesc,
      @NonNull ImageView shareDeviceIv, @NonNull ConstraintLayout shareSureConstraint,
      @NonNull TextView shareText, @NonNull ImageView shareUserIv) {
    // Only stores references; every null check has already happened in bind before this runs.
    this.rootView = rootView;
    this.shareAccountEdit = shareAccountEdit;
    this.shareAccountTv = shareAccountTv;
    this.shareBtnOk = shareBtnOk;
    this.shareBtnSure = shareBtnSure;
    this.shareConstraint = shareConstraint;
    this.shareDesc = shareDesc;
    this.shareDeviceIv = shareDeviceIv;
    this.shareSureConstraint = shareSureConstraint;
    this.shareText = shareText;
    this.shareUserIv = shareUserIv;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AddShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attachToRoot false lets the parent build LayoutParams for the
    // root, while still returning the root itself rather than the parent.
    View root = inflater.inflate(R.layout.fragment_add_share, parent, false);
    if (attachToParent) {
      // Attaching happens here by hand, so attachToParent true needs a non-null parent, or this
      // call throws NullPointerException.
      parent.addView(root);
    }
    // Binding right after inflating means a layout without one of the ids fails here, not later
    // when a field is first used.
    return bind(root);
  }

  @NonNull
  public static AddShareBinding bind(@NonNull View rootView) {
    // Every child view is required; the first missing one is reported by its resource name.
    int id;
    // Each step sets id before its lookup, so a break leaves id holding exactly the id that was
    // not found, and the lookups after it are skipped.
    missingId: {
      id = R.id.fragment_add_share_account_edit;
      // A view that has this id but is of an unrelated class throws ClassCastException on this
      // assignment instead of producing the missing-view message.
      CustomEditText shareAccountEdit = ViewBindings.findChildViewById(rootView, id);
      if (shareAccountEdit == null) {
        break missingId;
      }

      id = R.id.fragment_add_share_account_tv;
      TextView shareAccountTv = ViewBindings.findChildViewById(rootView, id);
      if (shareAccountTv == null) {
        break missingId;
      }

      id = R.id.fragment_add_share_btn_ok;
      Button shareBtnOk = ViewBindings.findChildViewById(rootView, id);
      if (shareBtnOk == null) {
        break missingId;
      }

      id = R.id.fragment_add_share_btn_sure;
      Button shareBtnSure = ViewBindings.findChildViewById(rootView, id);
      if (shareBtnSure == null) {
        break missingId;
      }

      id = R.id.fragment_add_share_constraint;
      ConstraintLayout shareConstraint = ViewBindings.findChildViewById(rootView, id);
      if (shareConstraint == null) {
        break missingId;
      }

      id = R.id.fragment_add_share_desc;
      TextView shareDesc = ViewBindings.findChildViewById(rootView, id);
      if (shareDesc == null) {
        break missingId;
      }

      id = R.id.fragment_add_share_device_iv;
      ImageView shareDeviceIv = ViewBindings.findChildViewById(rootView, id);
      if (shareDeviceIv == null) {
        break missingId;
      }

      id = R.id.fragment_add_share_sure_constraint;
      ConstraintLayout shareSureConstraint = ViewBindings.findChildViewById(rootView, id);
      if (shareSureConstraint == null) {
        break missingId;
      }

      id = R.id.fragment_add_share_text;
      TextView shareText = ViewBindings.findChildViewById(rootView, id);
      if (shareText == null) {
        break missingId;
      }

      id = R.id.fragment_add_share_user_iv;
      ImageView shareUserIv = ViewBindings.findChildViewById(rootView, id);
      if (shareUserIv == null) {
        break missingId;
      }

      // The cast needs the layout root to be a ConstraintLayout; any other root type throws
      // ClassCastException here after all children were found.
      return new AddShareBinding((ConstraintLayout) rootView, shareAccountEdit, shareAccountTv,
          shareBtnOk, shareBtnSure, shareConstraint, shareDesc, shareDeviceIv, shareSureConstraint,
          shareText, shareUserIv);
    }
    // Reached only through a break. For example, if the account field is found but the account
    // label is not, id still holds R.id.fragment_add_share_account_tv, and the resource name
    // returned ends in id/fragment_add_share_account_tv.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so callers need no throws clause; the message carries the
    // full package-qualified resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
