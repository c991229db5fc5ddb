/*
 * Dismisses the progress dialog once a list of map point lists is delivered.
 */
package com.dorrinia.android.robohome.views.device

import app.ui.ProgressDialog
import app.map.MapPoint

internal class LoadDataCallback(private val dialog: ProgressDialog) : (List<List<MapPoint>>) -> Unit {

    override fun invoke(data: List<List<MapPoint>>) {
        dialog.dismiss()
    }
}
