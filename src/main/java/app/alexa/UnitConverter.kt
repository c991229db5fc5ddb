/*
 * Converts areas and lengths from metric units to feet. It picks the displayed area and its label
 * from the area unit in the app configuration, so both follow the same setting.
 */
package app.alexa

import android.content.Context
import com.tesla.android.vacuum.goog.R
import kotlin.math.roundToInt

object UnitConverter {
    
    fun metersToFeet(meters: Float): Float {
        return (meters * 3.28084).toFloat()
    }
    
    fun squareMetersToSquareFeet(squareMeters: Float): Float {
        return (squareMeters * 10.76391).toFloat()
    }
    
    /**
     * In feet mode the square metres are converted and rounded. For example, 10 becomes 107.6391
     * and then 108. In metre mode the value is returned unchanged.
     */
    fun convertArea(squareMeters: Int): Int {
        return when (AppConfigUtil.instance.areaUnit) {
            AreaUnit.UNIT_METER -> squareMeters
            AreaUnit.UNIT_FEET -> squareMetersToSquareFeet(squareMeters.toFloat()).roundToInt()
        }
    }
    
    fun getAreaUnitLabel(context: Context): String {
        return when (AppConfigUtil.instance.areaUnit) {
            // This branch and the one in convertArea must stay matched, so the label agrees with
            // the number shown.
            AreaUnit.UNIT_METER -> context.getString(R.string.fragment_sweep_history_text_square_meter)
            AreaUnit.UNIT_FEET -> context.getString(R.string.fragment_sweep_history_text_square_ft)
        }
    }
}
