/*
 * Gives the add-new-device screen typed references to its fragment container, close icon and title
 * text, so callers don't look them up by hand. Either inflate overload builds the view tree and
 * passes it to bind. bind resolves each child by ID and creates the holder, and it can also take a
 * tree that was inflated elsewhere. getRoot returns the top-level ConstraintLayout, which is what
 * gets attached to the window or a parent.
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
import androidx.fragment.app.FragmentContainerView;

import androidx.viewbinding.ViewBindings;

import com.tesla.android.vacuum.goog.R;

public final class ActivityAddNewDeviceBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FragmentContainerView fragmentContainer;

  @NonNull
  public final ImageView imageClose;

  @NonNull
  public final TextView titleText;

  private ActivityAddNewDeviceBinding(@NonNull ConstraintLayout rootView,
      @NonNull FragmentContainerView fragmentContainer, @NonNull ImageView closeImage,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
    this.imageClose = closeImage;
    this.titleText = titleText;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAddNewDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the new root gets no layout params from a container and stays detached, so
    // the caller must add it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAddNewDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is false so that inflate returns the new layout root and not parent;
    // attaching is done by hand below. If attachToParent is true, parent must be non-null or
    // addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_add_new_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAddNewDeviceBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.fragment_container;
      FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.image_close;
      ImageView closeImage = ViewBindings.findChildViewById(rootView, id);
      if (closeImage == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Reached only when all three lookups found a view. The cast requires the layout's top
      // element to be a ConstraintLayout; any other root type throws ClassCastException here.
      return new ActivityAddNewDeviceBinding((ConstraintLayout) rootView, fragmentContainer,
          closeImage, titleText);
    }
    // id still holds the ID that failed. For example, a tree without text_title passes the first
    // two checks, leaves id at R.id.text_title, and the message carries that name in
    // getResourceName's package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
