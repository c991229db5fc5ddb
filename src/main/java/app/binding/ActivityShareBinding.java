/*
 * Binds the share screen, which holds a share widget, a map image, a text view and a toolbar.
 * inflate creates the tree without attaching it, adds it to parent only when asked, and then calls
 * bind. bind resolves the four children in the order constraint_share, map_iv, random_word,
 * toolbar and stops at the first one that is missing. The resulting holder keeps final references
 * and exposes the ConstraintLayout root through getRoot.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;

import com.dorrinia.android.robohome.views.controls.CenterToolbar;
import com.dorrinia.android.robohome.views.share.ShareWidget;
import com.tesla.android.vacuum.goog.R;

public final class ActivityShareBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Found under R.id.constraint_share but typed as ShareWidget. The element at that ID must be a
   * ShareWidget or a subclass, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final ShareWidget constraintShare;

  @NonNull
  public final ImageView mapImage;

  @NonNull
  public final TextView randomWord;

  @NonNull
  public final CenterToolbar toolbar;

  private ActivityShareBinding(@NonNull ConstraintLayout rootView, @NonNull ShareWidget constraintShare,
      @NonNull ImageView mapImage, @NonNull TextView randomWord, @NonNull CenterToolbar toolbar) {
    this.rootView = rootView;
    this.constraintShare = constraintShare;
    this.mapImage = mapImage;
    this.randomWord = randomWord;
    this.toolbar = toolbar;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityShareBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root detached and without parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view the layout root, so bind searches the new tree and not parent.
    View root = inflater.inflate(R.layout.activity_share, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShareBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.constraint_share;
      ShareWidget constraintShare = ViewBindings.findChildViewById(rootView, id);
      if (constraintShare == null) {
        break missingId;
      }

      id = R.id.map_iv;
      ImageView mapImage = ViewBindings.findChildViewById(rootView, id);
      if (mapImage == null) {
        break missingId;
      }

      id = R.id.random_word;
      TextView randomWord = ViewBindings.findChildViewById(rootView, id);
      if (randomWord == null) {
        break missingId;
      }

      id = R.id.toolbar;
      CenterToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires activity_share's top element to be a ConstraintLayout.
      return new ActivityShareBinding((ConstraintLayout) rootView, constraintShare, mapImage,
          randomWord, toolbar);
    }
    // For example, if map_iv is absent, the first check passes, id stays at R.id.map_iv, and the
    // exception reports that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
