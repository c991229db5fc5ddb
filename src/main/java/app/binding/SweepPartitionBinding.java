/*
 * Gives typed access to the ten children of the sweep_partition layout. inflate creates the tree,
 * attaches it when asked, and then delegates to bind. bind resolves the IDs in the order the
 * fields are declared and calls the private constructor only when all ten are present. Because the
 * constructor is private and bind never returns a partial result, every public field of an
 * instance is non-null.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.dorrinia.android.robohome.views.controls.CenterToolbar;
import com.dorrinia.android.robohome.views.controls.map_view.MapView;
import com.tesla.android.vacuum.goog.R;

/**
 * Holds the views of R.layout.sweep_partition: the smart partition switch, the size seek bar and the preview map.
 */
public final class SweepPartitionBinding {
  /**
   * Root of the bound tree; getRoot is its only accessor.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * CenterToolbar is required like the other children, so a layout without title_bar cannot be
   * bound.
   */
  @NonNull
  public final CenterToolbar titleBar;

  @NonNull
  public final ConstraintLayout layoutSmartPartition;

  /**
   * The framework Switch type. The view with this ID must be a Switch or a subclass, or the typed
   * assignment in bind throws ClassCastException.
   */
  @NonNull
  public final Switch switchSmartPartition;

  @NonNull
  public final TextView textSmartPartitionDesc;

  @NonNull
  public final TextView textPartitionSize;

  @NonNull
  public final ConstraintLayout layoutPartitionSize;

  @NonNull
  public final SeekBar seekbarPartitionSize;

  @NonNull
  public final TextView textSizeData;

  @NonNull
  public final TextView textPartitionSizeDesc;

  @NonNull
  public final MapView mapView;

  /**
   * Private; bind supplies only views it has found, in the same order as the fields.
   */
  private SweepPartitionBinding(@NonNull ConstraintLayout rootView, @NonNull CenterToolbar titleBar, @NonNull ConstraintLayout layoutSmartPartition, @NonNull Switch switchSmartPartition, @NonNull TextView textSmartPartitionDesc, @NonNull TextView textPartitionSize, @NonNull ConstraintLayout layoutPartitionSize, @NonNull SeekBar seekbarPartitionSize, @NonNull TextView textSizeData, @NonNull TextView textPartitionSizeDesc, @NonNull MapView mapView) {
    this.rootView = rootView;
    this.titleBar = titleBar;
    this.layoutSmartPartition = layoutSmartPartition;
    this.switchSmartPartition = switchSmartPartition;
    this.textSmartPartitionDesc = textSmartPartitionDesc;
    this.textPartitionSize = textPartitionSize;
    this.layoutPartitionSize = layoutPartitionSize;
    this.seekbarPartitionSize = seekbarPartitionSize;
    this.textSizeData = textSizeData;
    this.textPartitionSizeDesc = textPartitionSizeDesc;
    this.mapView = mapView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SweepPartitionBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the root's layout_ attributes are not turned into layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SweepPartitionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that inflate returns the layout's root, the view bind expects,
    // rather than parent.
    View root = inflater.inflate(R.layout.sweep_partition, parent, false);
    // parent must be non-null when this is true, since addView is called on it without a check.
    if (attachToParent) {
      parent.addView(root);
    }
    // When attachToParent was true and bind throws, root remains attached to parent.
    return bind(root);
  }

  @NonNull
  public static SweepPartitionBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported below.
    int id;
    missingId: {
      // The toolbar is looked up first, so a layout missing it reports title_bar even if other
      // views are also absent.
      id = R.id.title_bar;
      CenterToolbar titleBar = ViewBindings.findChildViewById(rootView, id);
      if (titleBar == null) {
        break missingId;
      }

      id = R.id.layout_smart_partition;
      ConstraintLayout layoutSmartPartition = ViewBindings.findChildViewById(rootView, id);
      if (layoutSmartPartition == null) {
        break missingId;
      }

      id = R.id.switch_smart_partition;
      Switch switchSmartPartition = ViewBindings.findChildViewById(rootView, id);
      if (switchSmartPartition == null) {
        break missingId;
      }

      id = R.id.text_smart_partition_desc;
      TextView textSmartPartitionDesc = ViewBindings.findChildViewById(rootView, id);
      if (textSmartPartitionDesc == null) {
        break missingId;
      }

      id = R.id.text_partition_size;
      TextView textPartitionSize = ViewBindings.findChildViewById(rootView, id);
      if (textPartitionSize == null) {
        break missingId;
      }

      id = R.id.layout_partition_size;
      ConstraintLayout layoutPartitionSize = ViewBindings.findChildViewById(rootView, id);
      if (layoutPartitionSize == null) {
        break missingId;
      }

      id = R.id.seekbar_partition_size;
      SeekBar seekbarPartitionSize = ViewBindings.findChildViewById(rootView, id);
      if (seekbarPartitionSize == null) {
        break missingId;
      }

      id = R.id.text_size_data;
      TextView textSizeData = ViewBindings.findChildViewById(rootView, id);
      if (textSizeData == null) {
        break missingId;
      }

      id = R.id.text_partition_size_desc;
      TextView textPartitionSizeDesc = ViewBindings.findChildViewById(rootView, id);
      if (textPartitionSizeDesc == null) {
        break missingId;
      }

      // map_view is the last lookup, and reaching it means the nine earlier IDs all resolved.
      id = R.id.map_view;
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout.
      return new SweepPartitionBinding((ConstraintLayout) rootView, titleBar, layoutSmartPartition, switchSmartPartition, textSmartPartitionDesc, textPartitionSize, layoutPartitionSize, seekbarPartitionSize, textSizeData, textPartitionSizeDesc, mapView);
    }
    // id still holds the failed ID; getResourceName expands it to package:id/name, for example
    // ending in id/text_size_data.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
