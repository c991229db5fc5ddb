/*
 * Binds a schedule row's views: delete and arrow icons, a warning icon, an on/off switch, and
 * start date and time texts. bind is the only way to create an instance; it takes a view that was
 * already inflated, looks up the six children in order, and throws naming the first one missing.
 * The row's root is stored privately, and callers work only with the public child fields.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;

import com.tesla.android.vacuum.goog.R;

public final class ScheduleItemBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * An ImageView, not a Button; click handling attaches to it like any other view.
   */
  @NonNull
  public final ImageView deleteButton;

  @NonNull
  public final ImageView arrowImage;

  @NonNull
  public final ImageView warningImage;

  /**
   * Typed as android.widget.Switch. A layout using a switch class that doesn't extend it at
   * switch_schedule makes bind throw ClassCastException.
   */
  @NonNull
  public final Switch scheduleSwitch;

  @NonNull
  public final TextView startDateText;

  @NonNull
  public final TextView startTimeText;

  /**
   * Four of the six children are ImageView or TextView pairs, so their order here must match the
   * call in bind.
   */
  private ScheduleItemBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView deleteButton,
      @NonNull ImageView arrowImage, @NonNull ImageView warningImage,
      @NonNull Switch scheduleSwitch, @NonNull TextView startDateText,
      @NonNull TextView startTimeText) {
    this.rootView = rootView;
    this.deleteButton = deleteButton;
    this.arrowImage = arrowImage;
    this.warningImage = warningImage;
    this.scheduleSwitch = scheduleSwitch;
    this.startDateText = startDateText;
    this.startTimeText = startTimeText;
  }

  @NonNull
  public static ScheduleItemBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    // The lookups run in field order, and the first null leaves the block with id naming that
    // view.
    missingId: {
      id = R.id.button_delete;
      ImageView deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.image_arrow;
      ImageView arrowImage = ViewBindings.findChildViewById(rootView, id);
      if (arrowImage == null) {
        break missingId;
      }

      id = R.id.image_warning;
      ImageView warningImage = ViewBindings.findChildViewById(rootView, id);
      if (warningImage == null) {
        break missingId;
      }

      id = R.id.switch_schedule;
      Switch scheduleSwitch = ViewBindings.findChildViewById(rootView, id);
      if (scheduleSwitch == null) {
        break missingId;
      }

      id = R.id.text_start_date;
      TextView startDateText = ViewBindings.findChildViewById(rootView, id);
      if (startDateText == null) {
        break missingId;
      }

      id = R.id.text_start_time;
      TextView startTimeText = ViewBindings.findChildViewById(rootView, id);
      if (startTimeText == null) {
        break missingId;
      }

      // Reached only if all six views exist. The cast requires the row's root element to be a
      // ConstraintLayout.
      return new ScheduleItemBinding((ConstraintLayout) rootView, deleteButton, arrowImage,
          warningImage, scheduleSwitch, startDateText, startTimeText);
    }
    // For example, a row without text_start_time passes five checks and reports text_start_time.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
