/*
 * A FrameLayout that shows "more function" cells in a four-column grid and forwards taps to a
 * delegate. refreshCells builds the cell list from fixed entries plus entries gated on the device
 * view model, the domestic flag and the device catalog, then hands the list to
 * VacuumMoreFunctionAdapter. No view model exists during init, so the first list lacks the
 * view-model and catalog entries; setDeviceViewModel stores one and rebuilds. The adapter reports
 * taps back through onCellClick.
 */
package com.dorrinia.android.robohome.views.device

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.VacuumMoreFunctionBinding
import app.config.AppConfig
import app.device.DeviceCatalog
import app.device.RobotCommand
import app.robohome.devicepresenter.DeviceViewModel as MapEditPresenter
import app.robohome.devicepresenter.MoreFuncCell
import app.robohome.devicepresenter.MoreFuncDelegate
import app.robohome.devicepresenter.MoreFuncListener
import java.lang.ref.WeakReference

class VacuumMoreFuncWidget : FrameLayout, MoreFuncListener {
    var delegate: WeakReference<MoreFuncDelegate>? = null

    /**
     * Weak, like the delegate; once it is cleared, refreshCells treats every device-gated cell as
     * unsupported.
     */
    private var deviceViewModel: WeakReference<MapEditPresenter>? = null

    private lateinit var recyclerView: RecyclerView
    private var adapter: VacuumMoreFunctionAdapter? = null

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context, attrs, defStyleAttr, defStyleRes
    )

    init {
        val binding = VacuumMoreFunctionBinding.inflate(LayoutInflater.from(context), this, true)
        this.recyclerView = binding.moreRecyclerView

        // The adapter gets only a weak reference to this widget as its MoreFuncListener.
        this.adapter = VacuumMoreFunctionAdapter(WeakReference(this))
        this.recyclerView.layoutManager = GridLayoutManager(context, 4)
        this.recyclerView.adapter = this.adapter

        refreshCells()
    }

    /**
     * The order of the adds is the grid order, filled four per row.
     */
    private fun refreshCells() {
        // Build the list based on feature availability
        val cells = arrayListOf<MoreFuncCell>(
            MoreFuncCell.MopModeCell,
            MoreFuncCell.SleepCell
        )

        // Comparing with true counts a missing or cleared view model as no water box support.
        val supportsWaterBox = deviceViewModel?.get()?.isWaterBoxOneSupported() == true
        if (supportsWaterBox) {
            cells.add(MoreFuncCell.WaterBoxCell)
        }

        if (!AppConfig.getInstance().isDomestic()) {
            // Domestic version doesn't have simulated progress bar.
            cells.add(MoreFuncCell.SimulatedProgressCell)
        }

        cells.add(MoreFuncCell.ScheduleCell)
        cells.add(MoreFuncCell.SyncSettingsCell)
        cells.add(MoreFuncCell.FirmwareCell)

        // Check auto-explore and edge sweep support for this device
        val device = deviceViewModel?.get()?.containerRef?.get()?.device
        val manufacturerId = device?.manufacturerId
        val productId = device?.modelId
        // Without both ids, neither the auto-explore cell nor the edge-sweep cell is added.
        if (manufacturerId != null && productId != null) {
            val mId = manufacturerId.toInt()
            val pId = productId.toInt()
            if (DeviceCatalog.instance.supportsFeature(RobotCommand.AUTO_EXPLORE, mId, pId)) {
                cells.add(MoreFuncCell.AutoExploreCell)
            }
            if (DeviceCatalog.instance.supportsFeature(RobotCommand.EDGE_SWEEP, mId, pId)) {
                cells.add(MoreFuncCell.EdgeSweepCell)
            }
        }

        // The whole list is replaced, so the whole grid is redrawn.
        adapter?.setData(cells)
        adapter?.notifyDataSetChanged()
    }

    /**
     * Each cell type triggers one delegate action; with a null or cleared delegate the tap does
     * nothing.
     */
    override fun onCellClick(cell: MoreFuncCell) {
        when (cell) {
            is MoreFuncCell.MopModeCell -> delegate?.get()?.startSpotClean()
            is MoreFuncCell.SleepCell -> delegate?.get()?.startRegionSweep()
            is MoreFuncCell.WaterBoxCell -> delegate?.get()?.startForbiddenAreaEdit()
            is MoreFuncCell.ScheduleCell -> delegate?.get()?.startDrawingSweep()
            is MoreFuncCell.SyncSettingsCell -> delegate?.get()?.startVirtualWallEdit()
            is MoreFuncCell.FirmwareCell -> delegate?.get()?.startSmartPartition()
            is MoreFuncCell.SimulatedProgressCell -> delegate?.get()?.startManualControl()
            is MoreFuncCell.AutoExploreCell -> delegate?.get()?.showConfirmDialog()
            is MoreFuncCell.EdgeSweepCell -> delegate?.get()?.checkFirmwareUpdate()
        }
    }

    /**
     * Call after construction; every call rebuilds the list from the current device.
     */
    fun setDeviceViewModel(deviceViewModel: WeakReference<MapEditPresenter>) {
        this.deviceViewModel = deviceViewModel

        // Refresh cells now that we can check device capabilities
        refreshCells()
    }
}
