package app.robohome.devicepresenter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.tesla.android.vacuum.goog.R

/**
 * One cell of the more-function grid: its icon and title. The grid has one cell per more-panel
 * job of the device screen; the cell names are the grid's own, so each object says which job it
 * stands for, and VacuumMoreFuncWidget.onCellClick starts that job.
 */
sealed class MoreFuncCell(private val imageId: Int, private val titleId: Int) {

    fun bitmap(context: Context): Bitmap = BitmapFactory.decodeResource(context.resources, imageId)

    fun title(context: Context): String = context.getString(titleId)

    /** Spot clean. */
    object MopModeCell : MoreFuncCell(R.mipmap.activity_device_more_spot_selected, R.string.activity_device_button_spot_clean)

    /** Region (zone) clean. */
    object SleepCell : MoreFuncCell(R.mipmap.activity_device_region_clean_zoom, R.string.activity_device_button_region_sweep)

    /** No-go areas; the grid offers it with the water box, whose mop-forbidden areas it also edits. */
    object WaterBoxCell : MoreFuncCell(R.mipmap.activity_device_region_forbidden_zoom, R.string.activity_device_title_forbid_edit)

    /** Manual (remote) control. */
    object SimulatedProgressCell : MoreFuncCell(R.mipmap.manual_control_start, R.string.activity_device_manual_control_title)

    /** Drawing sweep. */
    object ScheduleCell : MoreFuncCell(R.mipmap.activity_device_more_track_selected, R.string.activity_device_control_button_drawing_sweep)

    /** Virtual walls. */
    object SyncSettingsCell : MoreFuncCell(R.mipmap.activity_device_virtual_wall_line_unselected, R.string.activity_device_title_editing_vwall)

    /** Smart partition (rooms). */
    object FirmwareCell : MoreFuncCell(R.mipmap.activity_device_more_area_selected, R.string.activity_device_title_smart_partition)

    object AutoExploreCell : MoreFuncCell(R.mipmap.activity_device_more_auto_exploring, R.string.device_status_auto_exploring)

    object EdgeSweepCell : MoreFuncCell(R.mipmap.activity_device_more_edge_sweeping, R.string.device_status_edge_sweeping)
}
