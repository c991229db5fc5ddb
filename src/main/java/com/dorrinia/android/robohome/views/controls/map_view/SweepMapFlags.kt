package com.dorrinia.android.robohome.views.controls.map_view

/**
 * Flags of one sweep (coverage) map cell: bit 0 set means the cell has been cleaned, bit 1 set
 * means the robot found it blocked. A cell of 1 is cleaned floor.
 */
class SweepMapFlags(private val value: Int) {
    fun isCovered(): Boolean = value and 0x01 != 0

    fun isBlocked(): Boolean = value and 0x02 != 0
}
