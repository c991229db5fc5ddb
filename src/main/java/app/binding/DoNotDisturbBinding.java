/*
 * Wraps the do_not_disturb layout and resolves eight views once: the title bar, the switch, the
 * description, a LinearLayout and four TextViews for the start and end times and their icons.
 * inflate builds the tree and passes its root to bind. bind looks the views up in a fixed order
 * and stops at the first one missing, so a returned object always holds all eight. Because most
 * fields share the TextView type, the order in which bind passes them to the constructor is what
 * ties each field to its id.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.dorrinia.android.robohome.views.controls.CenterToolbar;
import com.tesla.android.vacuum.goog.R;

/**
 * Holds the views of R.layout.do_not_disturb: the switch, the description and the start and end times.
 */
public final class DoNotDisturbBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CenterToolbar toolbar;

  @NonNull
  public final Switch switchDnd;

  @NonNull
  public final TextView textDesc;

  @NonNull
  public final LinearLayout viewTimeContent;

  /**
   * textStartTime, textStartTimeIcon, textEndTime and textEndTimeIcon are four distinct views of
   * one type, each bound to its own id.
   */
  @NonNull
  public final TextView textStartTime;

  @NonNull
  public final TextView textStartTimeIcon;

  @NonNull
  public final TextView textEndTime;

  @NonNull
  public final TextView textEndTimeIcon;

  /**
   * Six of the nine parameters are TextView or share other types with their neighbours, so
   * swapping two arguments still compiles but binds a field to the wrong view; keep this order and
   * the call in bind in step.
   */
  private DoNotDisturbBinding(@NonNull ConstraintLayout rootView, @NonNull CenterToolbar toolbar, @NonNull Switch switchDnd, @NonNull TextView textDesc, @NonNull LinearLayout viewTimeContent, @NonNull TextView textStartTime, @NonNull TextView textStartTimeIcon, @NonNull TextView textEndTime, @NonNull TextView textEndTimeIcon) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.switchDnd = switchDnd;
    this.textDesc = textDesc;
    this.viewTimeContent = viewTimeContent;
    this.textStartTime = textStartTime;
    this.textStartTimeIcon = textStartTimeIcon;
    this.textEndTime = textEndTime;
    this.textEndTimeIcon = textEndTimeIcon;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DoNotDisturbBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attachment; the caller places the root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DoNotDisturbBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the inflated root, not the parent; with
    // attachToParent true, parent must not be null.
    View root = inflater.inflate(R.layout.do_not_disturb, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DoNotDisturbBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported below.
    int id;
    missingId: {
      // The lookups run in field order; for example, with both text_desc and text_end_time
      // missing, the error names text_desc, because the block is left at the first null.
      id = R.id.toolbar;
      CenterToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.switch_dnd;
      Switch switchDnd = ViewBindings.findChildViewById(rootView, id);
      if (switchDnd == null) {
        break missingId;
      }

      id = R.id.text_desc;
      TextView textDesc = ViewBindings.findChildViewById(rootView, id);
      if (textDesc == null) {
        break missingId;
      }

      id = R.id.view_time_content;
      LinearLayout viewTimeContent = ViewBindings.findChildViewById(rootView, id);
      if (viewTimeContent == null) {
        break missingId;
      }

      id = R.id.text_start_time;
      TextView textStartTime = ViewBindings.findChildViewById(rootView, id);
      if (textStartTime == null) {
        break missingId;
      }

      id = R.id.text_start_time_icon;
      TextView textStartTimeIcon = ViewBindings.findChildViewById(rootView, id);
      if (textStartTimeIcon == null) {
        break missingId;
      }

      id = R.id.text_end_time;
      TextView textEndTime = ViewBindings.findChildViewById(rootView, id);
      if (textEndTime == null) {
        break missingId;
      }

      id = R.id.text_end_time_icon;
      TextView textEndTimeIcon = ViewBindings.findChildViewById(rootView, id);
      if (textEndTimeIcon == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order exactly; the cast throws
      // ClassCastException if the layout root is not a ConstraintLayout.
      return new DoNotDisturbBinding((ConstraintLayout) rootView, toolbar, switchDnd, textDesc, viewTimeContent, textStartTime, textStartTimeIcon, textEndTime, textEndTimeIcon);
    }
    // id holds whichever of the eight ids was being looked up when the break happened.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
