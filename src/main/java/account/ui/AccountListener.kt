/*
 * Callback through which the account list reports gender choices and selected cells.
 */
package account.ui

import app.ui.GenericCell
import com.dorrinia.android.common_models.enums.GenderEnum

internal interface AccountListener {

  fun onGenderSelected(gender: GenderEnum)

  fun onCellSelected(cell: GenericCell.CellType)

}
