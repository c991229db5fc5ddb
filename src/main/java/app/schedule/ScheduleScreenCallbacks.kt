/*
 * Actions a schedule screen raises: add, save, back, cancel, delete and refresh.
 */
package app.schedule

public interface ScheduleScreenCallbacks {
    fun onAddClicked()
    fun onSaveClicked()
   fun onBackClicked()
    fun onCancelClicked()
    fun onDeleteClicked()
    fun onRefreshRequested()
}
