/*
 * Wraps the inflated image_control_panel view tree, exposing nine ImageView children as final
 * fields so callers skip repeated lookups. inflate builds the tree and passes it to bind; bind is
 * the sole caller of the private constructor, so an instance exists only when all nine children
 * were found. The lookups run in a fixed order and the first one that fails decides the error
 * message. Adding a view to the layout means adding a field, a constructor parameter and a lookup
 * step in bind, in matching order.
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
 * The map-edit buttons of the image_control_panel layout.
 */
public final class ImageControlPanelBinding {
  /**
   * Kept private and read through getRoot; it is the same view passed to bind, cast to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imageAdd;

  @NonNull
  public final ImageView imageDelete;

  @NonNull
  public final ImageView imageEdit;

  @NonNull
  public final ImageView imageName;

  @NonNull
  public final ImageView imageSmartPartitionRecalc;

  @NonNull
  public final ImageView imageUploadPicture;

  @NonNull
  public final ImageView imageSmartPartitionAreaChoose;

  @NonNull
  public final ImageView imageSmartPartitionAreaFanMode;

  @NonNull
  public final ImageView imageSmartPartitionAreaMopMode;

  private ImageControlPanelBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView imageAdd, @NonNull ImageView imageDelete, @NonNull ImageView imageEdit, @NonNull ImageView imageName, @NonNull ImageView imageSmartPartitionRecalc, @NonNull ImageView imageUploadPicture, @NonNull ImageView imageSmartPartitionAreaChoose, @NonNull ImageView imageSmartPartitionAreaFanMode, @NonNull ImageView imageSmartPartitionAreaMopMode) {
    this.rootView = rootView;
    this.imageAdd = imageAdd;
    this.imageDelete = imageDelete;
    this.imageEdit = imageEdit;
    this.imageName = imageName;
    this.imageSmartPartitionRecalc = imageSmartPartitionRecalc;
    this.imageUploadPicture = imageUploadPicture;
    this.imageSmartPartitionAreaChoose = imageSmartPartitionAreaChoose;
    this.imageSmartPartitionAreaFanMode = imageSmartPartitionAreaFanMode;
    this.imageSmartPartitionAreaMopMode = imageSmartPartitionAreaMopMode;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImageControlPanelBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImageControlPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout root itself rather than parent, which bind
    // requires; parent is still used for layout params.
    View root = inflater.inflate(R.layout.image_control_panel, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true makes this call throw NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImageControlPanelBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    // Each step stores the id first, so a break leaves id naming the missing view. For example, if
    // the first five lookups succeed and image_upload_picture is absent, the remaining three are
    // never searched and the error names image_upload_picture.
    missingId: {
      id = R.id.image_add;
      ImageView imageAdd = ViewBindings.findChildViewById(rootView, id);
      if (imageAdd == null) {
        break missingId;
      }

      id = R.id.image_delete;
      ImageView imageDelete = ViewBindings.findChildViewById(rootView, id);
      if (imageDelete == null) {
        break missingId;
      }

      id = R.id.image_edit;
      ImageView imageEdit = ViewBindings.findChildViewById(rootView, id);
      if (imageEdit == null) {
        break missingId;
      }

      id = R.id.image_name;
      ImageView imageName = ViewBindings.findChildViewById(rootView, id);
      if (imageName == null) {
        break missingId;
      }

      id = R.id.image_smart_partition_recalc;
      ImageView imageSmartPartitionRecalc = ViewBindings.findChildViewById(rootView, id);
      if (imageSmartPartitionRecalc == null) {
        break missingId;
      }

      id = R.id.image_upload_picture;
      ImageView imageUploadPicture = ViewBindings.findChildViewById(rootView, id);
      if (imageUploadPicture == null) {
        break missingId;
      }

      id = R.id.image_smart_partition_area_choose;
      ImageView imageSmartPartitionAreaChoose = ViewBindings.findChildViewById(rootView, id);
      if (imageSmartPartitionAreaChoose == null) {
        break missingId;
      }

      id = R.id.image_smart_partition_area_fan_mode;
      ImageView imageSmartPartitionAreaFanMode = ViewBindings.findChildViewById(rootView, id);
      if (imageSmartPartitionAreaFanMode == null) {
        break missingId;
      }

      id = R.id.image_smart_partition_area_mop_mode;
      ImageView imageSmartPartitionAreaMopMode = ViewBindings.findChildViewById(rootView, id);
      if (imageSmartPartitionAreaMopMode == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ConstraintLayout; any other root type throws
      // ClassCastException here.
      return new ImageControlPanelBinding((ConstraintLayout) rootView, imageAdd, imageDelete, imageEdit, imageName, imageSmartPartitionRecalc, imageUploadPicture, imageSmartPartitionAreaChoose, imageSmartPartitionAreaFanMode, imageSmartPartitionAreaMopMode);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException carrying the resource name is how a layout and binding that disagree
    // surface at runtime.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
