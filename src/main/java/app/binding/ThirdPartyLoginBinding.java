/*
 * Binds the third_party_login layout, whose root must be a ConstraintLayout, to one required
 * ImageView. inflate creates the tree, attaches it when asked, and then calls bind, which looks up
 * the single child and throws if it is absent.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.tesla.android.vacuum.goog.R;

/**
 * Holds the views of R.layout.third_party_login: the WeChat sign-in button.
 */
public final class ThirdPartyLoginBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView wechatLoginButton;

  /**
   * Private; only bind creates instances.
   */
  private ThirdPartyLoginBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView wechatLoginButton) {
    this.rootView = rootView;
    this.wechatLoginButton = wechatLoginButton;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ThirdPartyLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so nothing is attached and the root's layout_ attributes are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ThirdPartyLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.third_party_login, parent, false);
    // parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ThirdPartyLoginBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported below.
    int id;
    missingId: {
      id = R.id.wechat_login_button;
      ImageView wechatLoginButton = ViewBindings.findChildViewById(rootView, id);
      if (wechatLoginButton == null) {
        break missingId;
      }

      // With a single lookup, any failure message names wechat_login_button.
      return new ThirdPartyLoginBinding((ConstraintLayout) rootView, wechatLoginButton);
    }
    // getResourceName gives the package:id/name form of the missing ID for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
