/*
 * Wraps the edit_mode layout, which has one row and one check icon per weekday, fourteen views in
 * all under a ConstraintLayout root. inflate builds the tree and passes its root to bind, which
 * finds each icon and row and builds the object only when all fourteen exist. Fields, constructor
 * parameters and lookups all run in alphabetical order of the day names, from Friday to Wednesday,
 * not in weekday order. That shared order is the only link between a day's id and its field.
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
 * Holds the seven weekday rows of the edit_mode layout and their check icons.
 */
public final class EditMode {
  /**
   * The root is also a ConstraintLayout, the same type as each day row, but it is never one of the
   * rows.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each day has a pair of fields: an ImageView icon and the ConstraintLayout row it belongs to,
   * with the icon listed first.
   */
  @NonNull
  public final ImageView fridayIcon;

  @NonNull
  public final ConstraintLayout fridayRow;

  @NonNull
  public final ImageView mondayIcon;

  @NonNull
  public final ConstraintLayout mondayRow;

  @NonNull
  public final ImageView saturdayIcon;

  @NonNull
  public final ConstraintLayout saturdayRow;

  @NonNull
  public final ImageView sundayIcon;

  @NonNull
  public final ConstraintLayout sundayRow;

  @NonNull
  public final ImageView thursdayIcon;

  @NonNull
  public final ConstraintLayout thursdayRow;

  @NonNull
  public final ImageView tuesdayIcon;

  @NonNull
  public final ConstraintLayout tuesdayRow;

  @NonNull
  public final ImageView wednesdayIcon;

  @NonNull
  public final ConstraintLayout wednesdayRow;

  /**
   * The seven icons share a type, as do the seven rows, so swapping two days' arguments compiles
   * yet wires a click or check state to the wrong day; the call at the end of bind must match this
   * order.
   */
  private EditMode(@NonNull ConstraintLayout rootView, @NonNull ImageView fridayIcon,
      @NonNull ConstraintLayout fridayRow, @NonNull ImageView mondayIcon,
      @NonNull ConstraintLayout mondayRow, @NonNull ImageView saturdayIcon,
      @NonNull ConstraintLayout saturdayRow, @NonNull ImageView sundayIcon,
      @NonNull ConstraintLayout sundayRow, @NonNull ImageView thursdayIcon,
      @NonNull ConstraintLayout thursdayRow, @NonNull ImageView tuesdayIcon,
      @NonNull ConstraintLayout tuesdayRow, @NonNull ImageView wednesdayIcon,
      @NonNull ConstraintLayout wednesdayRow) {
    this.rootView = rootView;
    this.fridayIcon = fridayIcon;
    this.fridayRow = fridayRow;
    this.mondayIcon = mondayIcon;
    this.mondayRow = mondayRow;
    this.saturdayIcon = saturdayIcon;
    this.saturdayRow = saturdayRow;
    this.sundayIcon = sundayIcon;
    this.sundayRow = sundayRow;
    this.thursdayIcon = thursdayIcon;
    this.thursdayRow = thursdayRow;
    this.tuesdayIcon = tuesdayIcon;
    this.tuesdayRow = tuesdayRow;
    this.wednesdayIcon = wednesdayIcon;
    this.wednesdayRow = wednesdayRow;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditMode inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment; the caller places the root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditMode inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached so that bind receives the edit_mode root; addView then runs only when
    // attachToParent is true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.edit_mode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditMode bind(@NonNull View rootView) {
    // id holds the view being looked up, so the error names the first missing one.
    int id;
    missingId: {
      // The first check in the alphabetical order; if monday_icon and tuesday_row were both
      // missing, the error would name monday_icon, because Monday comes before Tuesday
      // alphabetically.
      id = R.id.friday_icon;
      ImageView fridayIcon = ViewBindings.findChildViewById(rootView, id);
      if (fridayIcon == null) {
        break missingId;
      }

      id = R.id.friday_row;
      ConstraintLayout fridayRow = ViewBindings.findChildViewById(rootView, id);
      if (fridayRow == null) {
        break missingId;
      }

      id = R.id.monday_icon;
      ImageView mondayIcon = ViewBindings.findChildViewById(rootView, id);
      if (mondayIcon == null) {
        break missingId;
      }

      // Every row is looked up on its own from the root, just as the icons are, not through the
      // row that may contain the icon.
      id = R.id.monday_row;
      ConstraintLayout mondayRow = ViewBindings.findChildViewById(rootView, id);
      if (mondayRow == null) {
        break missingId;
      }

      id = R.id.saturday_icon;
      ImageView saturdayIcon = ViewBindings.findChildViewById(rootView, id);
      if (saturdayIcon == null) {
        break missingId;
      }

      id = R.id.saturday_row;
      ConstraintLayout saturdayRow = ViewBindings.findChildViewById(rootView, id);
      if (saturdayRow == null) {
        break missingId;
      }

      id = R.id.sunday_icon;
      ImageView sundayIcon = ViewBindings.findChildViewById(rootView, id);
      if (sundayIcon == null) {
        break missingId;
      }

      id = R.id.sunday_row;
      ConstraintLayout sundayRow = ViewBindings.findChildViewById(rootView, id);
      if (sundayRow == null) {
        break missingId;
      }

      id = R.id.thursday_icon;
      ImageView thursdayIcon = ViewBindings.findChildViewById(rootView, id);
      if (thursdayIcon == null) {
        break missingId;
      }

      id = R.id.thursday_row;
      ConstraintLayout thursdayRow = ViewBindings.findChildViewById(rootView, id);
      if (thursdayRow == null) {
        break missingId;
      }

      id = R.id.tuesday_icon;
      ImageView tuesdayIcon = ViewBindings.findChildViewById(rootView, id);
      if (tuesdayIcon == null) {
        break missingId;
      }

      id = R.id.tuesday_row;
      ConstraintLayout tuesdayRow = ViewBindings.findChildViewById(rootView, id);
      if (tuesdayRow == null) {
        break missingId;
      }

      id = R.id.wednesday_icon;
      ImageView wednesdayIcon = ViewBindings.findChildViewById(rootView, id);
      if (wednesdayIcon == null) {
        break missingId;
      }

      // The last of the fourteen checks; passing it means every weekday has both views.
      id = R.id.wednesday_row;
      ConstraintLayout wednesdayRow = ViewBindings.findChildViewById(rootView, id);
      if (wednesdayRow == null) {
        break missingId;
      }

      // Pairs each day's icon and row in the constructor's alphabetical order; the cast throws
      // ClassCastException if the root is not a ConstraintLayout.
      return new EditMode((ConstraintLayout) rootView, fridayIcon, fridayRow, mondayIcon, mondayRow,
          saturdayIcon, saturdayRow, sundayIcon, sundayRow, thursdayIcon, thursdayRow, tuesdayIcon,
          tuesdayRow, wednesdayIcon, wednesdayRow);
    }
    // Resolves the first missing day view's id to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
