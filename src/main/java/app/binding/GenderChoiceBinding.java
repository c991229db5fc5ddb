/*
 * Binds an already-inflated gender chooser rooted in a FrameLayout to three RadioButtons and the
 * RadioGroup layout_gender. There is no inflate method, so callers pass an existing view to bind.
 * bind finds the four children by id and throws a NullPointerException naming the first one
 * missing.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;

import androidx.viewbinding.ViewBindings;

import com.tesla.android.vacuum.goog.R;

public final class GenderChoiceBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RadioButton femaleButton;

  @NonNull
  public final RadioButton maleButton;

  @NonNull
  public final RadioButton unknownButton;

  @NonNull
  public final RadioGroup genderGroup;

  private GenderChoiceBinding(@NonNull FrameLayout rootView, @NonNull RadioButton femaleButton,
      @NonNull RadioButton maleButton, @NonNull RadioButton unknownButton,
      @NonNull RadioGroup genderGroup) {
    this.rootView = rootView;
    this.femaleButton = femaleButton;
    this.maleButton = maleButton;
    this.unknownButton = unknownButton;
    this.genderGroup = genderGroup;
  }

  @NonNull
  public static GenderChoiceBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing id is reported below.
    int id;
    missingId: {
      // The buttons are checked before the group, so if every child is absent the error names
      // button_gender_female, not layout_gender.
      id = R.id.button_gender_female;
      RadioButton femaleButton = (RadioButton) ViewBindings.findChildViewById(rootView, id);
      if (femaleButton == null) {
        break missingId;
      }

      id = R.id.button_gender_male;
      RadioButton maleButton = (RadioButton) ViewBindings.findChildViewById(rootView, id);
      if (maleButton == null) {
        break missingId;
      }

      id = R.id.button_gender_unknown;
      RadioButton unknownButton = (RadioButton) ViewBindings.findChildViewById(rootView, id);
      if (unknownButton == null) {
        break missingId;
      }

      id = R.id.layout_gender;
      RadioGroup genderGroup = (RadioGroup) ViewBindings.findChildViewById(rootView, id);
      if (genderGroup == null) {
        break missingId;
      }

      // The binding only holds references. Which button is checked, and any group listener, are
      // handled by the caller through the public fields.
      return new GenderChoiceBinding((FrameLayout) rootView, femaleButton, maleButton,
          unknownButton, genderGroup);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
