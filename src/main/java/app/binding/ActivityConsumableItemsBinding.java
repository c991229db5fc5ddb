/*
 * Binds the consumable-items screen. Its views come in three parallel sets for the brush bar,
 * filter and side brush: a buy button, a reset button, a progress bar, a warning icon, a time text
 * and a divider each. Around them sit three guidelines, a device image and a toolbar. inflate
 * builds the tree and hands it to bind, which looks up all twenty-six children in a fixed order
 * before calling the private constructor. The fields are public and final, so screens read them
 * directly and the set of bound views never changes after bind.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import androidx.viewbinding.ViewBindings;

import com.dorrinia.android.robohome.views.controls.CenterToolbar;
import com.tesla.android.vacuum.goog.R;

public final class ActivityConsumableItemsBinding {
  /**
   * Kept private; getRoot is the only way to reach the top-level layout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The three buy buttons and the three reset buttons after them each go brush bar, filter, side
   * brush, in that order. The progress bars, warning images, time texts and dividers below keep
   * the same order.
   */
  @NonNull
  public final Button buttonBuyBrushBar;

  @NonNull
  public final Button buttonBuyFilter;

  @NonNull
  public final Button buttonBuySideBrush;

  @NonNull
  public final Button resetBrushBarButton;

  @NonNull
  public final Button resetFilterButton;

  @NonNull
  public final Button resetSideBrushButton;

  /**
   * Guidelines are invisible ConstraintLayout anchors. Holding them lets code reposition an anchor
   * at runtime, which moves every view constrained to it.
   */
  @NonNull
  public final Guideline consumableButtonGuideline;

  @NonNull
  public final Guideline consumableTextGuideline;

  @NonNull
  public final Guideline deviceImageGuideline;

  @NonNull
  public final ImageView deviceImage;

  @NonNull
  public final ImageView filterImage;

  /**
   * Bound from image_main_brush, while the brush bar's other views use brush_bar IDs.
   */
  @NonNull
  public final ImageView mainBrushImage;

  @NonNull
  public final ImageView sideBrushImage;

  /**
   * One warning icon per consumable. The binding only exposes these views; showing or hiding them
   * is left to callers.
   */
  @NonNull
  public final ImageView brushBarWarningImage;

  @NonNull
  public final ImageView filterWarningImage;

  @NonNull
  public final ImageView sideBrushWarningImage;

  @NonNull
  public final ProgressBar brushBarProgress;

  @NonNull
  public final ProgressBar filterProgress;

  @NonNull
  public final ProgressBar sideBrushProgress;

  @NonNull
  public final TextView brushBarTimeText;

  @NonNull
  public final TextView filterTimeText;

  @NonNull
  public final TextView sideBrushTimeText;

  /**
   * Typed as CenterToolbar. findChildViewById is generic, so a view of another class at
   * R.id.toolbar fails with ClassCastException on this assignment in bind rather than returning
   * null.
   */
  @NonNull
  public final CenterToolbar toolbar;

  /**
   * The dividers are plain Views with no widget type, so any view class in the layout satisfies
   * them.
   */
  @NonNull
  public final View brushBarDivider;

  @NonNull
  public final View filterDivider;

  @NonNull
  public final View sideBrushDivider;

  /**
   * The parameter order must match the argument list in bind exactly. Six Buttons and seven
   * ImageViews share types, so a swapped pair would still compile and wire the wrong view to a
   * field.
   */
  private ActivityConsumableItemsBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button buyBrushBarButton, @NonNull Button buyFilterButton,
      @NonNull Button buySideBrushButton, @NonNull Button resetBrushBarButton,
      @NonNull Button resetFilterButton, @NonNull Button resetSideBrushButton,
      @NonNull Guideline consumableButtonGuideline, @NonNull Guideline consumableTextGuideline,
      @NonNull Guideline deviceImageGuideline, @NonNull ImageView deviceImage,
      @NonNull ImageView filterImage, @NonNull ImageView mainBrushImage,
      @NonNull ImageView sideBrushImage, @NonNull ImageView brushBarWarningImage,
      @NonNull ImageView filterWarningImage, @NonNull ImageView sideBrushWarningImage,
      @NonNull ProgressBar brushBarProgress, @NonNull ProgressBar filterProgress,
      @NonNull ProgressBar sideBrushProgress, @NonNull TextView brushBarTimeText,
      @NonNull TextView filterTimeText, @NonNull TextView sideBrushTimeText,
      @NonNull CenterToolbar toolbar, @NonNull View brushBarDivider, @NonNull View filterDivider,
      @NonNull View sideBrushDivider) {
    this.rootView = rootView;
    this.buttonBuyBrushBar = buyBrushBarButton;
    this.buttonBuyFilter = buyFilterButton;
    this.buttonBuySideBrush = buySideBrushButton;
    this.resetBrushBarButton = resetBrushBarButton;
    this.resetFilterButton = resetFilterButton;
    this.resetSideBrushButton = resetSideBrushButton;
    this.consumableButtonGuideline = consumableButtonGuideline;
    this.consumableTextGuideline = consumableTextGuideline;
    this.deviceImageGuideline = deviceImageGuideline;
    this.deviceImage = deviceImage;
    this.filterImage = filterImage;
    this.mainBrushImage = mainBrushImage;
    this.sideBrushImage = sideBrushImage;
    this.brushBarWarningImage = brushBarWarningImage;
    this.filterWarningImage = filterWarningImage;
    this.sideBrushWarningImage = sideBrushWarningImage;
    this.brushBarProgress = brushBarProgress;
    this.filterProgress = filterProgress;
    this.sideBrushProgress = sideBrushProgress;
    this.brushBarTimeText = brushBarTimeText;
    this.filterTimeText = filterTimeText;
    this.sideBrushTimeText = sideBrushTimeText;
    this.toolbar = toolbar;
    this.brushBarDivider = brushBarDivider;
    this.filterDivider = filterDivider;
    this.sideBrushDivider = sideBrushDivider;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityConsumableItemsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityConsumableItemsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the layout be inflated against the container while still
    // returning the layout's own root for bind.
    View root = inflater.inflate(R.layout.activity_consumable_items, parent, false);
    if (attachToParent) {
      // Only valid with a non-null parent; with inflate(inflater) this branch is never taken.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityConsumableItemsBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    // Any failed lookup jumps straight to the error path, with id still holding the ID just tried.
    // Lookups run in field order, so when several views are missing, the first one in this order
    // is reported.
    missingId: {
      id = R.id.button_buy_brush_bar;
      Button buyBrushBarButton = ViewBindings.findChildViewById(rootView, id);
      if (buyBrushBarButton == null) {
        break missingId;
      }

      id = R.id.button_buy_filter;
      Button buyFilterButton = ViewBindings.findChildViewById(rootView, id);
      if (buyFilterButton == null) {
        break missingId;
      }

      id = R.id.button_buy_side_brush;
      Button buySideBrushButton = ViewBindings.findChildViewById(rootView, id);
      if (buySideBrushButton == null) {
        break missingId;
      }

      id = R.id.button_reset_brush_bar;
      Button resetBrushBarButton = ViewBindings.findChildViewById(rootView, id);
      if (resetBrushBarButton == null) {
        break missingId;
      }

      id = R.id.button_reset_filter;
      Button resetFilterButton = ViewBindings.findChildViewById(rootView, id);
      if (resetFilterButton == null) {
        break missingId;
      }

      id = R.id.button_reset_side_brush;
      Button resetSideBrushButton = ViewBindings.findChildViewById(rootView, id);
      if (resetSideBrushButton == null) {
        break missingId;
      }

      // Guidelines are checked like any other view, so removing one from the layout makes bind
      // throw even if no code reads that field.
      id = R.id.guide_line_consumable_button;
      Guideline consumableButtonGuideline = ViewBindings.findChildViewById(rootView, id);
      if (consumableButtonGuideline == null) {
        break missingId;
      }

      id = R.id.guide_line_consumable_text;
      Guideline consumableTextGuideline = ViewBindings.findChildViewById(rootView, id);
      if (consumableTextGuideline == null) {
        break missingId;
      }

      id = R.id.guide_line_device_image_and_content;
      Guideline deviceImageGuideline = ViewBindings.findChildViewById(rootView, id);
      if (deviceImageGuideline == null) {
        break missingId;
      }

      id = R.id.image_device;
      ImageView deviceImage = ViewBindings.findChildViewById(rootView, id);
      if (deviceImage == null) {
        break missingId;
      }

      id = R.id.image_filter;
      ImageView filterImage = ViewBindings.findChildViewById(rootView, id);
      if (filterImage == null) {
        break missingId;
      }

      id = R.id.image_main_brush;
      ImageView mainBrushImage = ViewBindings.findChildViewById(rootView, id);
      if (mainBrushImage == null) {
        break missingId;
      }

      id = R.id.image_side_brush;
      ImageView sideBrushImage = ViewBindings.findChildViewById(rootView, id);
      if (sideBrushImage == null) {
        break missingId;
      }

      id = R.id.iv_warning_brush_bar;
      ImageView brushBarWarningImage = ViewBindings.findChildViewById(rootView, id);
      if (brushBarWarningImage == null) {
        break missingId;
      }

      id = R.id.iv_warning_filter;
      ImageView filterWarningImage = ViewBindings.findChildViewById(rootView, id);
      if (filterWarningImage == null) {
        break missingId;
      }

      id = R.id.iv_warning_side_brush;
      ImageView sideBrushWarningImage = ViewBindings.findChildViewById(rootView, id);
      if (sideBrushWarningImage == null) {
        break missingId;
      }

      id = R.id.progress_brush_bar;
      ProgressBar brushBarProgress = ViewBindings.findChildViewById(rootView, id);
      if (brushBarProgress == null) {
        break missingId;
      }

      id = R.id.progress_filter;
      ProgressBar filterProgress = ViewBindings.findChildViewById(rootView, id);
      if (filterProgress == null) {
        break missingId;
      }

      id = R.id.progress_side_brush;
      ProgressBar sideBrushProgress = ViewBindings.findChildViewById(rootView, id);
      if (sideBrushProgress == null) {
        break missingId;
      }

      id = R.id.text_time_brush_bar;
      TextView brushBarTimeText = ViewBindings.findChildViewById(rootView, id);
      if (brushBarTimeText == null) {
        break missingId;
      }

      id = R.id.text_time_filter;
      TextView filterTimeText = ViewBindings.findChildViewById(rootView, id);
      if (filterTimeText == null) {
        break missingId;
      }

      id = R.id.text_time_side_brush;
      TextView sideBrushTimeText = ViewBindings.findChildViewById(rootView, id);
      if (sideBrushTimeText == null) {
        break missingId;
      }

      // Other layouts in the package also use R.id.toolbar. The search is scoped to rootView, so
      // only this tree matters.
      id = R.id.toolbar;
      CenterToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.view_divider_brush_bar;
      View brushBarDivider = ViewBindings.findChildViewById(rootView, id);
      if (brushBarDivider == null) {
        break missingId;
      }

      id = R.id.view_divider_filter;
      View filterDivider = ViewBindings.findChildViewById(rootView, id);
      if (filterDivider == null) {
        break missingId;
      }

      id = R.id.view_divider_side_brush;
      View sideBrushDivider = ViewBindings.findChildViewById(rootView, id);
      if (sideBrushDivider == null) {
        break missingId;
      }

      // Reached only after all twenty-six lookups returned non-null, which is what makes the
      // @NonNull field annotations hold.
      return new ActivityConsumableItemsBinding((ConstraintLayout) rootView, buyBrushBarButton,
          buyFilterButton, buySideBrushButton, resetBrushBarButton, resetFilterButton,
          resetSideBrushButton, consumableButtonGuideline, consumableTextGuideline,
          deviceImageGuideline, deviceImage, filterImage, mainBrushImage, sideBrushImage,
          brushBarWarningImage, filterWarningImage, sideBrushWarningImage, brushBarProgress,
          filterProgress, sideBrushProgress, brushBarTimeText, filterTimeText, sideBrushTimeText,
          toolbar, brushBarDivider, filterDivider, sideBrushDivider);
    }
    // Turns the failing integer ID back into its resource name for the message. For example, a
    // layout missing view_divider_filter gets through twenty-four lookups and throws naming that
    // ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
