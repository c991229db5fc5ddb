/*
 * Wraps the sweep_history_detail layout in a binding whose thirteen child fields are found once
 * and then read directly by callers. inflate turns the layout resource into a detached tree, adds
 * it to a parent when asked, and calls bind. bind walks the IDs in alphabetical order of their
 * names and stops at the first one absent, throwing rather than leaving a field null. The root and
 * all children are final, so a different view tree needs a new binding.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;

import com.dorrinia.android.robohome.views.controls.map_view.MapView;
import com.tesla.android.vacuum.goog.R;

/**
 * Holds the views of the sweep_history_detail layout: the header with the cleaning's status,\narea and duration,
     the replay controls and the map.
 */
public final class SweepHistoryDetailBinding {
  /**
   * Root of the bound tree, the object bind cast to ConstraintLayout; returned by getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView areaText;

  @NonNull
  public final TextView durationText;

  /**
   * headerView is a required child like the text and icon fields, and bind fetches each of them
   * separately by its own ID.
   */
  @NonNull
  public final ConstraintLayout headerView;

  @NonNull
  public final MapView mapView;

  @NonNull
  public final ImageButton nextButton;

  @NonNull
  public final ImageButton pauseButton;

  @NonNull
  public final ImageButton playButton;

  @NonNull
  public final ImageButton previousButton;

  /**
   * Typed as SeekBar, so the view with progress_bar's ID must be a SeekBar or a subclass, or the
   * typed assignment in bind throws ClassCastException.
   */
  @NonNull
  public final SeekBar progressBar;

  @NonNull
  public final ImageView statusIcon;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final ImageButton stopButton;

  @NonNull
  public final TextView unitLabel;

  /**
   * Private: instances come only from bind, which has checked every argument for null before this
   * call.
   */
  private SweepHistoryDetailBinding(@NonNull ConstraintLayout rootView, @NonNull TextView areaText,
      @NonNull TextView durationText, @NonNull ConstraintLayout headerView, @NonNull MapView mapView,
      @NonNull ImageButton nextButton, @NonNull ImageButton pauseButton,
      @NonNull ImageButton playButton, @NonNull ImageButton previousButton,
      @NonNull SeekBar progressBar, @NonNull ImageView statusIcon, @NonNull TextView statusText,
      @NonNull ImageButton stopButton, @NonNull TextView unitLabel) {
    this.rootView = rootView;
    this.areaText = areaText;
    this.durationText = durationText;
    this.headerView = headerView;
    this.mapView = mapView;
    this.nextButton = nextButton;
    this.pauseButton = pauseButton;
    this.playButton = playButton;
    this.previousButton = previousButton;
    this.progressBar = progressBar;
    this.statusIcon = statusIcon;
    this.statusText = statusText;
    this.stopButton = stopButton;
    this.unitLabel = unitLabel;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SweepHistoryDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): the tree stays detached, and there is no
    // parent to resolve root layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SweepHistoryDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false in every case here. With true, inflate would return parent instead of
    // the layout's root, and bind would look for children under the wrong view.
    View root = inflater.inflate(R.layout.sweep_history_detail, parent, false);
    // Requires a non-null parent when true, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // If bind throws, the root has already been added to parent when attachToParent was true.
    return bind(root);
  }

  @NonNull
  public static SweepHistoryDetailBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the error names the first missing one.
    int id;
    missingId: {
      id = R.id.area_text;
      TextView areaText = ViewBindings.findChildViewById(rootView, id);
      if (areaText == null) {
        break missingId;
      }

      id = R.id.duration_text;
      TextView durationText = ViewBindings.findChildViewById(rootView, id);
      if (durationText == null) {
        break missingId;
      }

      id = R.id.header_view;
      ConstraintLayout headerView = ViewBindings.findChildViewById(rootView, id);
      if (headerView == null) {
        break missingId;
      }

      // A missing map stops the walk here. For example, with map_view absent, area_text,
      // duration_text and header_view were found, and the nine later IDs are never looked up.
      id = R.id.map_view;
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.next_button;
      ImageButton nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.pause_button;
      ImageButton pauseButton = ViewBindings.findChildViewById(rootView, id);
      if (pauseButton == null) {
        break missingId;
      }

      id = R.id.play_button;
      ImageButton playButton = ViewBindings.findChildViewById(rootView, id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.previous_button;
      ImageButton previousButton = ViewBindings.findChildViewById(rootView, id);
      if (previousButton == null) {
        break missingId;
      }

      // progress_bar is checked after the four replay buttons, so a layout missing both a button
      // and the seek bar reports the button.
      id = R.id.progress_bar;
      SeekBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.status_icon;
      ImageView statusIcon = ViewBindings.findChildViewById(rootView, id);
      if (statusIcon == null) {
        break missingId;
      }

      id = R.id.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.stop_button;
      ImageButton stopButton = ViewBindings.findChildViewById(rootView, id);
      if (stopButton == null) {
        break missingId;
      }

      id = R.id.unit_label;
      TextView unitLabel = ViewBindings.findChildViewById(rootView, id);
      if (unitLabel == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeed. The cast needs the layout's root to be a
      // ConstraintLayout.
      return new SweepHistoryDetailBinding((ConstraintLayout) rootView, areaText, durationText,
          headerView, mapView, nextButton, pauseButton, playButton, previousButton, progressBar,
          statusIcon, statusText, stopButton, unitLabel);
    }
    // getResourceName expands the numeric ID into its package:id/name form so the message names
    // the view. For example, it ends in id/unit_label when only the last lookup failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
