/*
 * Displays cleaned area, cleaning time and battery level as text, and fills in the area unit label
 * once at inflation. Each setter writes one text view and can be called in any order after
 * construction.
 */
package com.dorrinia.android.robohome.views.device

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import app.alexa.UnitConverter
import app.binding.InformationWidgetBinding

class VacuumInformationWidget @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int,
    defStyleRes: Int) : FrameLayout(context, attrs, defStyle, defStyleRes) {
    /**
     * The text shows the sweep area
     */
    private lateinit var sweepAreaText: TextView
    private lateinit var sweepAreaUnitText: TextView
    /**
     * The text shows the sweep time
     */
    private lateinit var sweepTimeText: TextView
    private lateinit var sweepTimeUnitText: TextView
    /**
     * The text shows the battery power
     */
    private lateinit var batteryText: TextView

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0, 0)

    init {
        val inflater = LayoutInflater.from(context)
        val binding = InformationWidgetBinding.inflate(inflater, this, true)
        sweepAreaText = binding.textSweepAreaData
        sweepAreaUnitText = binding.textSweepAreaUnit
        sweepTimeText = binding.textSweepTimeData
        sweepTimeUnitText = binding.textSweepTimeUnit
        batteryText = binding.textBatteryData

        // The unit label is set only here, so this class never refreshes it afterwards.
        sweepAreaUnitText.setText(UnitConverter.getAreaUnitLabel(context))
    }

    /**
     * Set the info of sweep area
     */
    fun setVacuumAreaInfo(area: Int) {
        // The area is passed through UnitConverter.convertArea before it is shown. Time, by
        // contrast, is shown as the plain integer.
        sweepAreaText.setText(UnitConverter.convertArea(area).toString())
    }

    /**
     * Set the info of sweep time
     */
    fun setVacuumTimeInfo(time: Int) {
        sweepTimeText.setText(time.toString())
    }

    /**
     * Set the info of battery
     */
    fun setVacuumBatteryInfo(battery: Int) {
        // A battery value of 0 is shown as "--" instead of a digit. For example, 0 gives "--" and
        // 57 gives "57".
        if (battery == 0) {
            batteryText.setText("--")
        } else {
            batteryText.setText(battery.toString())
        }
    }
}
