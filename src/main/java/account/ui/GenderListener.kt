/*
 * Callback for the gender the user picks in the gender row.
 */
package account.ui

import com.dorrinia.android.common_models.enums.GenderEnum

internal interface GenderListener {

  fun onGenderSelected(gender: GenderEnum)

}
