/*
 * Binds an already-inflated avatar-upload view, whose root must be a LinearLayout, to an ImageView
 * and a TextView. There is no inflate method, so callers pass an existing root to bind. A missing
 * child yields a NullPointerException naming that id.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import androidx.viewbinding.ViewBindings;

import com.tesla.android.vacuum.goog.R;

public final class AvatarUploadBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView avatarImage;

  @NonNull
  public final TextView uploadText;

  private AvatarUploadBinding(@NonNull LinearLayout rootView, @NonNull ImageView avatarImage,
      @NonNull TextView uploadText) {
    this.rootView = rootView;
    this.avatarImage = avatarImage;
    this.uploadText = uploadText;
  }

  @NonNull
  public static AvatarUploadBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported below.
    int id;
    missingId: {
      id = R.id.image_avatar;
      ImageView avatarImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (avatarImage == null) {
        break missingId;
      }

      id = R.id.text_avatar_upload;
      TextView uploadText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (uploadText == null) {
        break missingId;
      }

      // Casting the root to LinearLayout throws ClassCastException when bind is given a root of
      // another type, even if both children are found.
      return new AvatarUploadBinding((LinearLayout) rootView, avatarImage, uploadText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
