/*
 * Shows a three-way gender picker as a RadioGroup and reports the user's choice to a
 * GenderListener. setGender both returns the group to a neutral look and marks one button. That
 * lets it be called on bind and again after each click.
 */
package account.ui

import android.graphics.Color
import android.os.Build
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import app.binding.GenderChoiceBinding
import com.dorrinia.android.common_models.enums.GenderEnum
import com.tesla.android.vacuum.goog.R

internal class GenderViewHolder(view: View, private val listener: GenderListener) :
  BaseViewHolder(view), View.OnClickListener {
  private var genderGroup: RadioGroup
  private var maleButton: RadioButton
  private var femaleButton: RadioButton
  private var unknownButton: RadioButton

  init {
    val binding = GenderChoiceBinding.bind(view)
    genderGroup = binding.genderGroup
    maleButton = binding.maleButton
    femaleButton = binding.femaleButton
    unknownButton = binding.unknownButton
    maleButton.setOnClickListener(this)
    femaleButton.setOnClickListener(this)
    unknownButton.setOnClickListener(this)
  }

  fun setGender(gender: GenderEnum) {
    genderGroup.clearCheck()
    val buttonNormal: Int
    val res = genderGroup.resources
    // The getColor overload that takes a theme exists only from API 23; older versions fall back
    // to the single-argument one.
    buttonNormal = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      res.getColor(R.color.buttonMainNormal, null)
    } else {
      res.getColor(R.color.buttonMainNormal)
    }
    // All three are reset to the normal color first, so only the selected button ends up white.
    maleButton.setTextColor(buttonNormal)
    femaleButton.setTextColor(buttonNormal)
    unknownButton.setTextColor(buttonNormal)
    when (gender) {
      GenderEnum.MALE -> {
        genderGroup.check(R.id.button_gender_male)
        maleButton.setTextColor(Color.WHITE)
      }
      GenderEnum.FEMALE -> {
        genderGroup.check(R.id.button_gender_female)
        femaleButton.setTextColor(Color.WHITE)
      }
      GenderEnum.UNKNOWN -> {
        genderGroup.check(R.id.button_gender_unknown)
        unknownButton.setTextColor(Color.WHITE)
      }
    }
  }

  override fun onClick(v: View?) {
    if (v == null) {
      return
    }
    // The listener is told before the view updates; clicks on ids other than the three buttons are
    // ignored.
    when (v.id) {
      R.id.button_gender_male -> {
        listener.onGenderSelected(GenderEnum.MALE)
        setGender(GenderEnum.MALE)
      }
      R.id.button_gender_female -> {
        listener.onGenderSelected(GenderEnum.FEMALE)
        setGender(GenderEnum.FEMALE)
      }
      R.id.button_gender_unknown -> {
        listener.onGenderSelected(GenderEnum.UNKNOWN)
        setGender(GenderEnum.UNKNOWN)
      }
    }
  }
}
