/*
 * Supplies the device settings list: the constructor fixes an ordered list of GenericCell types
 * with DIVIDER separators, and each bind configures a reused GenericCell for its type. Owner
 * status, the presenter reached through a WeakReference and AppConfig flags decide which rows
 * exist, while device state, firmware and supply data from the presenter decide how the
 * FIRMWARE_UPDATE and CONSUMABLE rows look. setContext and setDeviceName store values that later
 * binds read.
 */
package com.dorrinia.android.robohome.views.settings

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.config.AppConfig
import app.model.DeviceState
import app.ui.GenericCell
import app.ui.GenericCell.CellListener
import app.ui.GenericCell.CellType
import app.ui.GenericCell.CellType.*
import app.wear.WearStatusPresenter
import com.tesla.android.vacuum.goog.R
import java.lang.ref.WeakReference

class SettingsAdapter(isOwner: Boolean, private val viewModel: WeakReference<WearStatusPresenter>, private val itemsListener: CellListener) : RecyclerView.Adapter<SettingViewHolder>() {

    private val items = mutableListOf<CellType>()

    private var deviceName: String? = null

    private var context: Context? = null

    /**
     * Built once; nothing changes items later. Example: a non-owner with no GOOGLE_HOME or
     * GOOGLE_ASSISTANT row and replacesHelpWithContact true gets 17 rows, and being owner adds
     * FIRMWARE_UPDATE, SHARE_DEVICE and one DIVIDER for 20.
     */
    init {
        items.add(DEVICE_NAME)
        items.add(DEVICE_INFO)
        if (isOwner) {
            items.add(FIRMWARE_UPDATE)
        }
        items.add(DIVIDER)
        items.add(SWEEP_RESULT)
        items.add(CONSUMABLE)
        items.add(DEVICE_VOICE)
        // 绑定了谷歌账号么
        if (viewModel.get()?.isGoogleLinked() == true) {
            if (viewModel.get()?.containerRef?.get()?.isDefaultDevice() == true) {
                items.add(GOOGLE_HOME)
            }
        }
        if (AppConfig.getInstance().isGoogle) {
            if (AppConfig.getInstance().needsDomesticFix()) {
                items.add(GOOGLE_ASSISTANT)
            }
        }
        items.add(DIVIDER)
        items.add(SCHEDULE)
        items.add(DO_NOT_DISTURB)
        items.add(CHILD_SAFETY_LOCK)
        items.add(SMART_PRESSURIZATION)
        items.add(SWEEP_PARTITION)
        items.add(FIND_ME)
        items.add(LOAD_MAP)
        items.add(CLEAR_MAP)
        items.add(DIVIDER)
        if (!AppConfig.getInstance().replacesHelpWithContact) {
            items.add(HELP)
            // 需要上报bug
            if (AppConfig.getInstance().isBugReportEnabled()) {
                items.add(REPORT_BUG)
            }
            items.add(DIVIDER)
        }
        if (isOwner) {
            items.add(SHARE_DEVICE)
            items.add(DIVIDER)
        }
        items.add(UNBIND)
    }
    override fun onBindViewHolder(holder: SettingViewHolder, position: Int) {
        val cellType = items[position]
        // Only FIND_ME and UNBIND rows get the device name as subtitle; other rows receive null.
        val subtitle = when(cellType) {
            FIND_ME,UNBIND -> deviceName
            else->null
        }
        if (cellType == DEVICE_NAME) {
            holder.cellItem.bind(DEVICE_NAME)
            holder.cellItem.setTitle(R.string.activity_device_setting_item_device_name)
            // Before setDeviceName is called, the description is empty.
            holder.cellItem.setDescriptionText(deviceName.orEmpty())
        } else if (cellType == FIRMWARE_UPDATE) {
            // update item status
            val state = viewModel.get()?.containerRef?.get()?.getStateSubject()?.value
            // The update flag is true only when the state is neither OFFLINE nor CONNECTING and
            // shouldUpdateFirmware is true; a missing presenter or container gives a null state,
            // which reaches the store lookup and also ends false.
            if (state != DeviceState.OFFLINE) {
                val compareTag = viewModel.get()?.containerRef?.get()?.getStateSubject()?.value != DeviceState.CONNECTING
                if (compareTag) {
                    val shouldUpdateFirmware = viewModel.get()?.containerRef?.get()?.getDeviceStore()?.shouldUpdateFirmware
                    holder.cellItem.bind(FIRMWARE_UPDATE, shouldUpdateFirmware == true)
                } else {
                    holder.cellItem.bind(FIRMWARE_UPDATE, false)
                }
            } else {
                holder.cellItem.bind(FIRMWARE_UPDATE, false)
            }
        } else if (cellType == CONSUMABLE) {
            var warningText : Int? = viewModel.get()?.getSupplyWarningText()
            if (null != warningText) {
                holder.cellItem.bind(CONSUMABLE, true)
                // Needs setContext to have been called before such a row binds, since context is
                // read with !!.
                holder.cellItem.setDescriptionText(context!!.resources.getString(warningText))
            } else {
                holder.cellItem.bind(cellType, subtitle)
            }
        } else {
            holder.cellItem.bind(cellType, subtitle)
        }
        holder.cellItem.setListener(itemsListener)
    }

    /**
     * viewType is ignored: every row is a plain GenericCell, and its look is set in
     * onBindViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingViewHolder {
        val context = parent.context
        val cell = GenericCell(context)
        return SettingViewHolder(cell)
    }

    fun setContext(context: Context) {
        this.context = context
    }

    /**
     * Only stores the name; rows show it once they are bound again.
     */
    fun setDeviceName(name: String) {
        this.deviceName = name
    }
    override fun getItemCount(): Int {
        return items.size
    }
}
