/*
 * Maps the fragment_device_message layout onto seven typed views: two action buttons, an
 * empty-state group with image and tip text, a RecyclerView and a SwipeRefreshLayout. Only the
 * three-argument inflate exists; it inflates and then calls bind. bind resolves the seven ids in
 * field order and throws on the first absent one. Nothing here toggles visibility or fills the
 * list; callers do that through the public fields.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.viewbinding.ViewBindings;

import com.tesla.android.vacuum.goog.R;

public final class FragmentDeviceMessageBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button markAsReadButton;

  @NonNull
  public final Button deleteButton;

  @NonNull
  public final ConstraintLayout emptyLayout;

  @NonNull
  public final ImageView noNewMessageImage;

  @NonNull
  public final RecyclerView deviceMessageList;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @NonNull
  public final TextView emptyTipText;

  private FragmentDeviceMessageBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button markAsReadButton, @NonNull Button deleteButton,
      @NonNull ConstraintLayout emptyLayout, @NonNull ImageView noNewMessageImage,
      @NonNull RecyclerView deviceMessageList, @NonNull SwipeRefreshLayout swipeRefreshLayout,
      @NonNull TextView emptyTipText) {
    this.rootView = rootView;
    this.markAsReadButton = markAsReadButton;
    this.deleteButton = deleteButton;
    this.emptyLayout = emptyLayout;
    this.noNewMessageImage = noNewMessageImage;
    this.deviceMessageList = deviceMessageList;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.emptyTipText = emptyTipText;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * parent only supplies layout params unless attachToParent is true. In that case parent must be
   * non-null, because addView is called on it. With false, the caller attaches getRoot() itself.
   */
  @NonNull
  public static FragmentDeviceMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_device_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDeviceMessageBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported below.
    int id;
    missingId: {
      // Lookup order decides which id is reported: if both buttons are absent, the message names
      // btn_as_read_device_message, not the delete button.
      id = R.id.btn_as_read_device_message;
      Button markAsReadButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (markAsReadButton == null) {
        break missingId;
      }

      id = R.id.btn_delete_device_message;
      Button deleteButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      // Visibility does not matter to the lookup, so a view marked gone is still found. Only a
      // child absent from the inflated tree makes bind throw.
      id = R.id.device_message_empty;
      ConstraintLayout emptyLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (emptyLayout == null) {
        break missingId;
      }

      id = R.id.no_new_message_iv;
      ImageView noNewMessageImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (noNewMessageImage == null) {
        break missingId;
      }

      id = R.id.recycler_view_device_message;
      RecyclerView deviceMessageList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (deviceMessageList == null) {
        break missingId;
      }

      id = R.id.swipe_refresh_layout_device_message;
      SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      id = R.id.text_device_message_empty_tip;
      TextView emptyTipText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (emptyTipText == null) {
        break missingId;
      }

      // Reached only once all seven lookups return non-null, so each public field honours its
      // @NonNull. The root cast requires a ConstraintLayout top element.
      return new FragmentDeviceMessageBinding((ConstraintLayout) rootView, markAsReadButton,
          deleteButton, emptyLayout, noNewMessageImage, deviceMessageList, swipeRefreshLayout,
          emptyTipText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
