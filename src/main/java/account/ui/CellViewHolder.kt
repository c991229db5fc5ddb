/*
 * Row holder exposing its GenericCell so the adapter can bind it.
 */
package account.ui

import app.ui.GenericCell

internal class CellViewHolder(cellItem: GenericCell) : BaseViewHolder(cellItem) {
  val cell = cellItem
}
