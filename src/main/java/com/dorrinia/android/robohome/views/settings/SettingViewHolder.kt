/*
 * Wraps a GenericCell as the RecyclerView holder used by SettingsAdapter.
 */
package com.dorrinia.android.robohome.views.settings

import androidx.recyclerview.widget.RecyclerView
import app.ui.GenericCell

class SettingViewHolder(val cellItem: GenericCell) : RecyclerView.ViewHolder(cellItem)
