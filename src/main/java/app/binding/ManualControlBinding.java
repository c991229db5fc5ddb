/*
 * Holds typed references to the children of the activity_manual_control layout under a
 * ConstraintLayout root. These are seven Guidelines, five ImageViews, a TextView and a
 * CenterToolbar. inflate creates the tree, either with no parent through the one-argument overload
 * or against a given parent, and then calls bind. bind checks the fourteen ids one by one in the
 * order written and throws on the first absent one, naming it. Otherwise it returns a holder whose
 * public final fields stay fixed, and getRoot supplies the view to display.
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
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBindings;

import com.dorrinia.android.robohome.views.controls.CenterToolbar;
import com.tesla.android.vacuum.goog.R;

/**
 * Instances are built only by bind through the private constructor, so no field of a live holder
 * is null.
 */
public final class ManualControlBinding {
  /**
   * Private; callers reach it through getRoot, and it is the same object passed to bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Guidelines are resolved like any other child, so a layout that drops one fails bind even
   * though it never draws anything itself.
   */
  @NonNull
  public final Guideline guideLineHorizontalFour;

  @NonNull
  public final Guideline guideLineHorizontalOne;

  @NonNull
  public final Guideline guideLineHorizontalTwo;

  @NonNull
  public final Guideline guideLineVerticalFour;

  @NonNull
  public final Guideline guideLineVerticalOne;

  @NonNull
  public final Guideline guideLineVerticalThree;

  @NonNull
  public final Guideline guideLineVerticalTwo;

  @NonNull
  public final ImageView manualControlChargeIcon;

  @NonNull
  public final TextView manualControlChargeText;

  @NonNull
  public final ImageView manualControlLeft;

  @NonNull
  public final ImageView manualControlRight;

  @NonNull
  public final ImageView manualControlStart;

  /**
   * Declared as CenterToolbar, so the view under this id must be that class or a subclass, or the
   * assignment in bind throws ClassCastException.
   */
  @NonNull
  public final CenterToolbar manualControlToolbar;

  @NonNull
  public final ImageView manualControlUp;

  private ManualControlBinding(@NonNull ConstraintLayout rootView,
      @NonNull Guideline guideLineHorizontalFour, @NonNull Guideline guideLineHorizontalOne,
      @NonNull Guideline guideLineHorizontalTwo, @NonNull Guideline guideLineVerticalFour,
      @NonNull Guideline guideLineVerticalOne, @NonNull Guideline guideLineVerticalThree,
      @NonNull Guideline guideLineVerticalTwo, @NonNull ImageView manualControlChargeIcon,
      @NonNull TextView manualControlChargeText, @NonNull ImageView manualControlLeft,
      @NonNull ImageView manualControlRight, @NonNull ImageView manualControlStart,
      @NonNull CenterToolbar manualControlToolbar, @NonNull ImageView manualControlUp) {
    // Stores references only; presence and type were enforced in bind.
    this.rootView = rootView;
    this.guideLineHorizontalFour = guideLineHorizontalFour;
    this.guideLineHorizontalOne = guideLineHorizontalOne;
    this.guideLineHorizontalTwo = guideLineHorizontalTwo;
    this.guideLineVerticalFour = guideLineVerticalFour;
    this.guideLineVerticalOne = guideLineVerticalOne;
    this.guideLineVerticalThree = guideLineVerticalThree;
    this.guideLineVerticalTwo = guideLineVerticalTwo;
    this.manualControlChargeIcon = manualControlChargeIcon;
    this.manualControlChargeText = manualControlChargeText;
    this.manualControlLeft = manualControlLeft;
    this.manualControlRight = manualControlRight;
    this.manualControlStart = manualControlStart;
    this.manualControlToolbar = manualControlToolbar;
    this.manualControlUp = manualControlUp;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ManualControlBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and attachToParent false, the root's layout_ attributes are not applied
    // and no parent is modified; the caller decides where the root goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ManualControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the root rather than the parent, while a non-null
    // parent still shapes its LayoutParams.
    View root = inflater.inflate(R.layout.activity_manual_control, parent, false);
    if (attachToParent) {
      // Precondition: attachToParent true requires a non-null parent, or this throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ManualControlBinding bind(@NonNull View rootView) {
    // Every child view is required; the first missing one is reported by its resource name.
    int id;
    // Each step assigns id before searching, so a break leaves id naming the view that was not
    // found; every later lookup is skipped.
    missingId: {
      id = R.id.guide_line_horizontal_four;
      // A view carrying this id but of another class throws ClassCastException on this assignment
      // instead of reaching the missing-view message.
      Guideline guideLineHorizontalFour = ViewBindings.findChildViewById(rootView, id);
      if (guideLineHorizontalFour == null) {
        break missingId;
      }

      id = R.id.guide_line_horizontal_one;
      Guideline guideLineHorizontalOne = ViewBindings.findChildViewById(rootView, id);
      if (guideLineHorizontalOne == null) {
        break missingId;
      }

      id = R.id.guide_line_horizontal_two;
      Guideline guideLineHorizontalTwo = ViewBindings.findChildViewById(rootView, id);
      if (guideLineHorizontalTwo == null) {
        break missingId;
      }

      id = R.id.guide_line_vertical_four;
      Guideline guideLineVerticalFour = ViewBindings.findChildViewById(rootView, id);
      if (guideLineVerticalFour == null) {
        break missingId;
      }

      id = R.id.guide_line_vertical_one;
      Guideline guideLineVerticalOne = ViewBindings.findChildViewById(rootView, id);
      if (guideLineVerticalOne == null) {
        break missingId;
      }

      id = R.id.guide_line_vertical_three;
      Guideline guideLineVerticalThree = ViewBindings.findChildViewById(rootView, id);
      if (guideLineVerticalThree == null) {
        break missingId;
      }

      id = R.id.guide_line_vertical_two;
      Guideline guideLineVerticalTwo = ViewBindings.findChildViewById(rootView, id);
      if (guideLineVerticalTwo == null) {
        break missingId;
      }

      id = R.id.manual_control_charge_iv;
      ImageView manualControlChargeIcon = ViewBindings.findChildViewById(rootView, id);
      if (manualControlChargeIcon == null) {
        break missingId;
      }

      id = R.id.manual_control_charge_tv;
      TextView manualControlChargeText = ViewBindings.findChildViewById(rootView, id);
      if (manualControlChargeText == null) {
        break missingId;
      }

      id = R.id.manual_control_left;
      ImageView manualControlLeft = ViewBindings.findChildViewById(rootView, id);
      if (manualControlLeft == null) {
        break missingId;
      }

      id = R.id.manual_control_right;
      ImageView manualControlRight = ViewBindings.findChildViewById(rootView, id);
      if (manualControlRight == null) {
        break missingId;
      }

      id = R.id.manual_control_start;
      ImageView manualControlStart = ViewBindings.findChildViewById(rootView, id);
      if (manualControlStart == null) {
        break missingId;
      }

      id = R.id.manual_control_toolbar;
      CenterToolbar manualControlToolbar = ViewBindings.findChildViewById(rootView, id);
      if (manualControlToolbar == null) {
        break missingId;
      }

      id = R.id.manual_control_up;
      ImageView manualControlUp = ViewBindings.findChildViewById(rootView, id);
      if (manualControlUp == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; any other root type throws ClassCastException here
      // after all fourteen children were found.
      return new ManualControlBinding((ConstraintLayout) rootView, guideLineHorizontalFour,
          guideLineHorizontalOne, guideLineHorizontalTwo, guideLineVerticalFour,
          guideLineVerticalOne, guideLineVerticalThree, guideLineVerticalTwo,
          manualControlChargeIcon, manualControlChargeText, manualControlLeft, manualControlRight,
          manualControlStart, manualControlToolbar, manualControlUp);
    }
    // Example: if guide_line_vertical_three is missing, the five ids before it pass and id stays
    // at guide_line_vertical_three. The message then names that id, even when later views such as
    // manual_control_up are also absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so callers need no throws clause; the message holds the full package-qualified
    // resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
