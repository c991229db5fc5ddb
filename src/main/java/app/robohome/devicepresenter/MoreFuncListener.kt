package app.robohome.devicepresenter

/**
 * A tap on one cell of the more-function grid, from its view holder to the widget.
 */
interface MoreFuncListener {
    fun onCellClick(cell: MoreFuncCell)
}
